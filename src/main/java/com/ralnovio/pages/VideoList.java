/*
 * Shows the videos of one group picked in Video and opens a tapped video in
 * OpenYouTubePlayerActivity. onCreateView restores the group and groupId, taking saved state first
 * and the fragment arguments otherwise. loadData then sends the request matching the group's type,
 * tagged with groupId. Responses go to the base class only when their groupId extra matches, and
 * addItems parses them into YtVideo rows. While resumed, the fragment registers itself with Main
 * as its sub-tab fragment and clears that on pause.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.VideoGroup;
import com.ralnovio.models.VideoGroupChannel;
import com.ralnovio.models.VideoGroupLoose;
import com.ralnovio.models.VideoGroupPlaylist;
import com.ralnovio.models.YtVideo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList extends HttpAdapterViewFragment {

    private ArrayList<YtVideo> mItems;
    private YoutubeListAdapter mAdapter;
    private VideoGroup mVideoGroup;
    /**
     * Position of this group in the Video list; it tags outgoing requests and filters incoming
     * responses.
     */
    private int groupId;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    protected int getLayoutId() {
        return R.layout.ytchannel;
    }

    @Override
    protected String getRequestAction() {
        return "ACTION_GET_YOUTUBE_VIDEOS";
    }

    @Override
    protected YoutubeListAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new YoutubeListAdapter(getActivity(), getItems());
        }

        return mAdapter;
    }

    @Override
    protected ArrayList<YtVideo> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<YtVideo>();
        }

        return mItems;
    }

    @Override
    protected void addItems(JSONObject jsonItems) {
        String videoid = null;
        String title = null;
        String description = null;
        String thumbnail = null;
        JSONArray videos = null;
        JSONObject videoObject = null;
        try {
            // Videos are read from data.items, and each one needs id, title, description and
            // thumbnail.sqDefault; a missing field stops the loop, keeping the videos already
            // added.
            videos = jsonItems.getJSONObject("data").getJSONArray("items");

            for (int i = 0; i < videos.length(); i++) {

                videoObject = videos.getJSONObject(i);
                Log.v("test", videoObject.toString());
                videoid = videoObject.getString("id");
                title = videoObject.getString("title");
                description = videoObject.getString("description");
                // Long descriptions are cut: 200 characters become the first 150 plus "...", 153
                // in all, while exactly 150 stays unchanged.
                if (description.length() > 150) {
                    description = description.substring(0, 150) + "...";
                }
                // The default thumbnail URL is switched from http to https; a URL already using
                // https is unchanged.
                thumbnail = videoObject.getJSONObject("thumbnail").getString("sqDefault").replace("http://", "https://");
                mItems.add(
                        new YtVideo(title, thumbnail, description, videoid)
                );

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only once a group is known, so onCreateView can restore it when the fragment is
        // recreated.
        if (mVideoGroup != null) {
            outState.putInt("groupId", groupId);
            outState.putSerializable("videoGroup", mVideoGroup);
        }

        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments, so a recreated fragment reloads the
        // same group it showed before.
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getInt("groupId");
            mVideoGroup = (VideoGroup) savedInstanceState.getSerializable("videoGroup");
        } else {
            // groupId falls back to 0 when there are no arguments.
            groupId = (getArguments() != null) ? getArguments().getInt("groupId") : 0;
            mVideoGroup = (VideoGroup) ((getArguments() != null) ? getArguments().getSerializable("videoGroup") : "");
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        final ListView listView = (ListView) getAdapterView();

        if (getRalnovioApp().getBool("has_divider")) {

            listView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
        } else {
            listView.setDividerHeight(0);
        }

        // Turns off the divider drawn after a list header.
        listView.setHeaderDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {


                Log.i("youtube", mItems.get(position).getVideoId());
                Intent lVideoIntent = new Intent(null, Uri.parse("ytv://" + mItems.get(position).getVideoId()), getActivity(), OpenYouTubePlayerActivity.class);
                startActivity(lVideoIntent);
            }
        });


        return view;
    }

    /**
     * Registers with Main while visible and clears it in onPause, so Main refers to this fragment
     * only between resume and pause.
     */
    public void onResume() {
        ((Main) getActivity()).setSubTabFragment(this);
        super.onResume();

    }

    public void onPause() {
        ((Main) getActivity()).setSubTabFragment(null);

        super.onPause();
    }

    protected void loadData() {
        // The spinner starts before the request. The group's type string chooses both the request
        // and the cast, so it must match the subclass Video.addItems built for it. groupId is sent
        // with each request, and the handlers below compare it with the groupId extra on the
        // response intent.
        startSpinner();
        if (mVideoGroup.getType().equals("youtube_channel")) {

            HttpRequestServiceHelper.getYoutubeVideosByChannel(getRalnovioApp(), getSubAppCode(), getPageId(), ((VideoGroupChannel) mVideoGroup).getUsername(), groupId);
        } else if (mVideoGroup.getType().equals("youtube_playlist")) {
            HttpRequestServiceHelper.getYoutubeVideosByPlaylist(getRalnovioApp(), getSubAppCode(), getPageId(), ((VideoGroupPlaylist) mVideoGroup).getListId(), groupId);
        } else if (mVideoGroup.getType().equals("youtube_loose")) {
            HttpRequestServiceHelper.getYoutubeVideosByIds(getRalnovioApp(), getSubAppCode(), getPageId(), ((VideoGroupLoose) mVideoGroup).getVideoIds(), groupId);
        }

    }

    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
        Log.i("albumgallery", "succes!");
        Log.i("albumgallery", intent.getIntExtra("albumId", 0) + " == " + groupId);
        // Only a response for this group reaches the base class; e.g. one tagged groupId 2
        // arriving at the fragment for group 0 is dropped. An intent without the extra reads as 0.
        if (intent.getIntExtra("groupId", 0) == groupId) {
            super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
        }
    }

    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
        // Errors are filtered the same way, so another group's failure does not show its error
        // here.
        if (intent.getIntExtra("groupId", 0) == groupId) {
            super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
        }
    }

    protected int getErrorMessageId() {
        return R.string.ytchannel_get_error;
    }

    private class YoutubeListAdapter extends ArrayAdapter<YtVideo> {
        /**
         * The adapter loads through the application's image loader, not through the fragment's
         * imageLoader field.
         */
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();
        Context context;
        LayoutInflater mInflater;

        public YoutubeListAdapter(Context context, ArrayList<YtVideo> items) {
            super(context, R.layout.ytchannelitem, items);
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.ytchannelitem, parent, false);
            } else {
                view = convertView;
            }
            // Styling is applied on every call, because a recycled row may come from any position.
            view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext())
                    .getDrawableImage("list_selector"));

            final ImageView itemImage = (ImageView) view.findViewById(R.id.icon);


            ((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
            ((TextView) view.findViewById(R.id.title)).setTextColor(((RalnovioApplication) context.getApplicationContext())
                    .getColor("regular_text_color"));

            Typeface marker = ((RalnovioApplication) context.getApplicationContext())
                    .getTitleFont();
            ((TextView) view.findViewById(R.id.title)).setTypeface(marker);

            ((TextView) view.findViewById(R.id.text)).setText(getItem(position).getDescription());
            ((TextView) view.findViewById(R.id.text)).setTextColor(((RalnovioApplication) context.getApplicationContext())
                    .getColor("regular_text_color"));


            ((ImageView) view.findViewById(R.id.arrow)).setImageResource(((RalnovioApplication) context.getApplicationContext())
                    .getDrawableImage("news_arrow"));
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(((RalnovioApplication) context.getApplicationContext())
                    .getDrawableImage("dummy_image"));




            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");

            // The icon was already set to dummy_image above, so a recycled row shows the
            // placeholder until the new thumbnail arrives, not an old one.
            imageLoader.displayImage(getItem(position).getThumbnail(), itemImage, null,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Uses the placeholder when the app has a dummy_image resource (id
                            // above zero), and clears the image otherwise.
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

            return view;
        }
    }
}
