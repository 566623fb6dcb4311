/*
 * Shows a read-only list of tweets passed in through the fragment arguments instead of fetched by
 * this fragment. onCreate parses the "tweets" argument as a JSON array, wraps it under a "tweets"
 * key and hands it to addItems, which turns each entry into a Tweet appended to mItems. The
 * adapter wraps that same list, so notifying it redraws the rows. Each row shows the linkified
 * message, an author image loaded asynchronously and an alternating even or odd background.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.Tweet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterSingleTimeline extends HttpAdapterViewFragment {
    private boolean redirect = false;
    private String url = "";
    private ArrayList<Tweet> mItems;
    private TwitterListAdapter mAdapter;

    private ListView mListView;
    private TextView mTvIfEmptyListView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mItems must exist before getAdapter runs, because getAdapter binds the adapter to
        // whatever list getItems returns, and addItems later appends into that same list.
        mItems = new ArrayList<Tweet>();
        mAdapter = getAdapter();

        // If no arguments are set, tweets keeps this default, and nothing is added unless it
        // parses as a JSON array.
        String tweets = "";
        if (getArguments() != null) {
            tweets = getArguments().getString("tweets");
        }

        try {

            // The array is wrapped under a "tweets" key so it has the shape addItems reads; a
            // parse failure is printed and leaves the list empty.
            JSONArray jsonArray = new JSONArray(tweets);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tweets", jsonArray);

            addItems(jsonObject);
            mAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void onResume() {
        super.onResume();

    }

    /**
     * Left empty, so calling it starts no request; the rows come only from the tweets argument
     * parsed in onCreate.
     */
    public void loadData() {
    }

    @Override
    protected void addItems(JSONObject jsonItems) {

        // A JSONException on any entry, such as a missing user or text, ends the loop; tweets
        // added before it stay in the list.
        try {
            JSONArray jsonArray = jsonItems.getJSONArray("tweets");

            for (int i = 0; i < jsonArray.length(); i++) {

                Tweet tweet;
                // A retweet carries the original tweet under retweeted_status. For it, the first
                // two arguments come from the original (its text and its author's image) and the
                // third from the outer text. A plain tweet uses its own text twice and its own
                // author's image.
                if (jsonArray.getJSONObject(i).has("retweeted_status")) {

                    tweet = new Tweet(
                            jsonArray.getJSONObject(i).getJSONObject("retweeted_status").get("text").toString(),
                            ((JSONObject) ((JSONObject) jsonArray.getJSONObject(i).get("retweeted_status")).
                                    get("user")).get("profile_image_url_https").toString(),
                            jsonArray.getJSONObject(i).get("text").toString()
                    );

                } else {
                    tweet = new Tweet(
                            jsonArray.getJSONObject(i).get("text").toString(),
                            ((JSONObject) jsonArray.getJSONObject(i).get("user")).
                                    get("profile_image_url_https").toString(),
                            jsonArray.getJSONObject(i).get("text").toString()
                    );
                }
                mItems.add(tweet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.v("counttweets", "test" + mItems.size());
    }

    protected int getLayoutId() {
        return R.layout.ytchannel;
    }

    @Override
    protected String getRequestAction() {
        return "ACTION_GET_TWITTER_USERNAME";
    }

    @Override
    protected TwitterListAdapter getAdapter() {
        // Created once and then reused; it wraps the list from getItems, so items appended there
        // appear after notifyDataSetChanged.
        if (mAdapter == null) {
            mAdapter = new TwitterListAdapter(getActivity(), getItems());
        }

        return mAdapter;
    }

    protected ArrayList<Tweet> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<Tweet>();
        }

        return mItems;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.twitter_get_error;
    }

    private class TwitterListAdapter extends ArrayAdapter<Tweet> {
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();
        Context context;
        LayoutInflater mInflater;

        public TwitterListAdapter(Context context, ArrayList<Tweet> items) {
            super(context, R.layout.twitterlistitem, items);
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returning false for every position makes the rows neither clickable nor selectable.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Inflates only when there is no recycled row to reuse; each property below is set
            // again, so a reused row shows nothing from its previous tweet.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.twitterlistitem, parent, false);
            } else {
                view = convertView;
            }

            Tweet item = mItems.get(position);


            ((TextView) view.findViewById(R.id.text)).setText(Html.fromHtml(item.getMessage()));
            ((TextView) view.findViewById(R.id.text)).setTextColor(((RalnovioApplication) context.getApplicationContext())
                    .getColor("regular_text_color"));

            // Linkify runs after the HTML-parsed text is set, turning plain web addresses in it
            // into links colored with selected_color.
            Linkify.addLinks((TextView) view.findViewById(R.id.text), Linkify.WEB_URLS);
            ((TextView) view.findViewById(R.id.text)).setLinkTextColor(((RalnovioApplication) context.getApplicationContext())
                    .getColor("selected_color"));


            final ImageView itemImage = (ImageView) view.findViewById(R.id.thumbnail);
            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");

            // Asks for a larger avatar by swapping the size suffix, e.g. .../abc_normal.jpg
            // becomes .../abc_reasonably_small.jpg; a URL without _normal passes unchanged.
            imageLoader.displayImage(item.getThumbnail().replace("_normal", "_reasonably_small"), itemImage, null,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Shows the placeholder while loading, or clears the image when the
                            // app has no dummy_image resource (id not above zero), so a recycled
                            // row does not keep an old avatar.
                            if (dummyImageId > 0) {
                                ((ImageView) view).setImageResource(dummyImageId);
                            } else {
                                ((ImageView) view).setImageBitmap(null);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Retries once with the same URI and no listener, so a second failure
                            // does not come back into this callback.
                            imageLoader.displayImage(imageUri, (ImageView) view);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    });



            // Each background is a mutated copy of the shared drawable; without mutate, setting
            // its color would change the shared state and so every row that uses it.
            GradientDrawable backgroundEven =  (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
            backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
            GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
            backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
            // Positions 0, 2, 4 get list_even and 1, 3, 5 get list_odd, which gives striped rows.
            if (position % 2 == 0) {
                view.setBackgroundDrawable(backgroundEven);
            } else {
                view.setBackgroundDrawable(backgroundOdd);
            }


            return view;
        }
    }



}
