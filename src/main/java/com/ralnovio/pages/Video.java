/*
 * Shows the list of video groups returned for the ACTION_GET_VIDEOS request. addItems turns each
 * JSON item into a VideoGroup subclass chosen by its type, appending to mItems, the list the
 * adapter shows. onCreateView binds the list view and its divider, then sets up the tap behavior:
 * a tap opens a VideoList fragment for that group on top of this one. The group travels serialized
 * in the fragment arguments together with its list position, which VideoList uses as groupId.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.VideoGroup;
import com.ralnovio.models.VideoGroupChannel;
import com.ralnovio.models.VideoGroupLoose;
import com.ralnovio.models.VideoGroupPlaylist;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video extends HttpAdapterViewFragment {
    private ArrayList<VideoGroup> mItems;
    private VideoListAdapter mAdapter;

    private ListView mListView;
    private TextView mTvIfEmptyListView;

    protected int getLayoutId() {
        return R.layout.video;
    }

    @Override
    protected String getRequestAction() {
        return "ACTION_GET_VIDEOS";
    }

    @Override
    protected VideoListAdapter getAdapter() {
        // Created once and reused; it wraps the list from getItems, so groups added by addItems
        // show up in it.
        if (mAdapter == null) {
            mAdapter = new VideoListAdapter(getActivity(), getItems());
        }

        return mAdapter;
    }

    @Override
    protected ArrayList<VideoGroup> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<VideoGroup>();
        }

        return mItems;
    }

    @Override
    protected void addItems(JSONObject jsonItems) {

        JSONObject tmp;
        try {

            // Entries are dispatched on their type string. Each of the three known types maps to
            // its own VideoGroup subclass holding the field VideoList later needs to load it:
            // username, listid, or a list of video ids. Entries of any other type are skipped.
            JSONArray jsonarray = jsonItems.getJSONArray("items");
            for (int i = 0; i < jsonarray.length(); i++) {

                tmp = jsonarray.getJSONObject(i);
                if (tmp.getString("type").equals("youtube_channel")) {
                    mItems.add(
                            new VideoGroupChannel(tmp.getString("title"), tmp.getString("type"), tmp.getString("username"))
                    );
                } else if (tmp.getString("type").equals("youtube_playlist")) {
                    mItems.add(
                            new VideoGroupPlaylist(tmp.getString("title"), tmp.getString("type"), tmp.getString("listid"))
                    );
                } else if (tmp.getString("type").equals("youtube_loose")) {
                    // A loose group lists its video ids directly; they are copied in order, so
                    // videos ["a","b"] gives a group with two ids.
                    ArrayList<String> ids = new ArrayList<String>();
                    JSONArray videos = tmp.getJSONArray("videos");
                    for(int j=0;j<videos.length();j++) {
                        ids.add(videos.getString(j));
                    }
                    mItems.add(
                            new VideoGroupLoose(tmp.getString("title"), tmp.getString("type"), ids)
                    );
                }

            }
        } catch (JSONException e) {
            // A JSONException, such as a missing title or type, stops parsing; groups added before
            // it remain.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);

        mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor("regular_text_color"));

        // getAdapter always creates mItems through getItems, so a null mItems here means neither
        // exists yet; both are built together so the adapter is bound to the list addItems fills.
        if (mItems == null) {
            mItems = new ArrayList<VideoGroup>();

            mAdapter = new VideoListAdapter(getActivity(), mItems);
        }


        mListView = (ListView) view.findViewById(R.id.mlist);

        mListView.setAdapter(mAdapter);


        // With has_ytchannel_divider the theme's divider image is used; otherwise a zero divider
        // height hides the dividers.
        if (getRalnovioApp().getBool("has_ytchannel_divider")) {

            mListView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("ytchannel_divider")));
        } else {
            mListView.setDividerHeight(0);
        }


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                Bundle tmpArgs = new Bundle();
                // The group is passed serialized and its list position becomes groupId, which
                // VideoList compares with the groupId on each HTTP response.
                tmpArgs.putSerializable("videoGroup", mItems.get(position));
                tmpArgs.putInt("groupId", position);
                Fragment newfragment = Fragment.instantiate(getActivity(), VideoList.class.getName(), tmpArgs);
                Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
                FragmentTransaction transaction =
                        getActivity().getSupportFragmentManager().beginTransaction();
                // Hide the current fragment and show the video list on top of it
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                transaction.hide(curFragment);
                transaction.add(android.R.id.tabcontent, newfragment);
                // Recording the transaction lets back reverse it: the VideoList is removed and
                // this fragment is shown again, with its list intact because it was only hidden.
                transaction.addToBackStack(null);
                // Commit the transaction
                transaction.commit();
                ((Main) (getActivity())).setBackButton();

            }
        });


        return view;
    }

    protected int getErrorMessageId() {
        return R.string.video_get_error;
    }

    private class VideoListAdapter extends ArrayAdapter<VideoGroup> {
        Context context;
        LayoutInflater mInflater;

        public VideoListAdapter(Context context, ArrayList<VideoGroup> items) {
            super(context, R.layout.videogroupitem, items);
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.videogroupitem, parent, false);
            } else {
                view = convertView;
            }

            // Row styling is applied on every call, because a recycled row may come from any
            // position.
            view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext())
                    .getDrawableImage("list_selector"));



            ((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
            ((TextView) view.findViewById(R.id.title)).setTextColor(((RalnovioApplication) context.getApplicationContext())
                    .getColor("regular_text_color"));

            // Titles use the application's title font; text color and arrow image also come from
            // the application theme.
            Typeface marker = ((RalnovioApplication) context.getApplicationContext())
                    .getTitleFont();
            ((TextView) view.findViewById(R.id.title)).setTypeface(marker);

            ((ImageView) view.findViewById(R.id.arrow)).setImageResource(((RalnovioApplication) context.getApplicationContext())
                .getDrawableImage("news_arrow"));

            return view;
        }
    }
}
