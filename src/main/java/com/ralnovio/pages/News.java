/*
 * Shows the news list as a fragment whose base class requests "ACTION_GET_NEWS" and passes each
 * JSON reply to addItems, which appends model items to the one ArrayList that the list adapter
 * wraps. Each row is styled from the application's colours, sizes and fonts, and its thumbnail
 * loads asynchronously through the image loader. Tapping a row copies that item's fields into a
 * Bundle and opens a NewsItem page fragment over the list. That page goes on the back stack, so
 * Back removes it and shows the hidden list again.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends HttpAdapterViewFragment {
    /**
     * Created on first use by getAdapter and then reused, so every call hands the base class the
     * same adapter.
     */
    private NewsListAdapter     mAdapter; 
    /**
     * Shared between the adapter and addItems: the adapter is built over this exact list, so items
     * appended here are the rows it shows.
     */
    private ArrayList<com.ralnovio.models.NewsItem> mItems;
    
    @Override
    protected int getLayoutId() {
        return R.layout.news;
    }
    
    @Override
    protected String getRequestAction() {
        // Action name the base class sends with its request; the reply comes back to addItems.
        return "ACTION_GET_NEWS"; //$NON-NLS-1$
    }
    
    @Override
    protected NewsListAdapter getAdapter() {
        // Lazy creation binds the adapter to the list that getItems returns, which keeps the
        // adapter and mItems on the same ArrayList.
        if (mAdapter == null){
            mAdapter = new NewsListAdapter(getActivity(), getItems());
        }
        return mAdapter;
    }
    
    @Override
    protected ArrayList<com.ralnovio.models.NewsItem> getItems() {
        // Created once and never replaced, so references held by the adapter stay valid.
        if (mItems == null) {
            mItems = new ArrayList<com.ralnovio.models.NewsItem>();
        }
        return mItems;
    }
    
    @Override
    protected void addItems(JSONObject jsonItems) {
        // Each entry of "items" must carry every key except "url"; a missing or mistyped key
        // throws JSONException and ends the loop. Entries parsed before that point stay in the
        // list and the rest of the reply is skipped.
        try {
            JSONArray jsonarray = jsonItems.getJSONArray("items"); //$NON-NLS-1$
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject    tmp  = jsonarray.getJSONObject(i);           
                com.ralnovio.models.NewsItem item;
                // The model class is written out in full because the name NewsItem in this package
                // is the detail page fragment.
                item = new com.ralnovio.models.NewsItem(tmp.getInt("itemid"), //$NON-NLS-1$
                             tmp.getString("excerpt"),  //$NON-NLS-1$
                             tmp.getString("thumbnail"),  //$NON-NLS-1$
                             tmp.getString("content"),  //$NON-NLS-1$
                             tmp.getString("title"),  //$NON-NLS-1$
                             tmp.getLong("date"),  //$NON-NLS-1$
                             tmp.has("url") ? tmp.getString("url") : null,  //$NON-NLS-1$ //$NON-NLS-2$
                             tmp.getString("caption"));  //$NON-NLS-1$
                // Appends without clearing, so a second reply adds its items after those already
                // shown.
                mItems.add(item);
            }
        } catch (JSONException e) {
            // A parse failure is only logged; no error message comes from this method.
            e.printStackTrace();
        }       
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) getAdapterView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // The list position is one higher than the mItems index, so a tap at position
                    // 3 reads mItems.get(2).
                    position = position - 1;
                    Bundle tmpArgs = new Bundle();
                    tmpArgs.putString("thumbnail", mItems.get(position).getThumbnail()); //$NON-NLS-1$
                    tmpArgs.putString("title", mItems.get(position).getTitle()); //$NON-NLS-1$
                    tmpArgs.putString("content", mItems.get(position).getContent()); //$NON-NLS-1$
                    tmpArgs.putLong("timestamp", mItems.get(position).getTimestamp()); //$NON-NLS-1$
                    tmpArgs.putString("url", mItems.get(position).getUrl());    // may be null //$NON-NLS-1$
                    tmpArgs.putString("caption", mItems.get(position).getCaption()); //$NON-NLS-1$
                    // Passed so the detail page can look up the sub-app name for its share
                    // subject.
                    tmpArgs.putString("subAppCode", getSubAppCode()); //$NON-NLS-1$
                    
                    // Instantiates the page fragment NewsItem, not the model, with the Bundle as
                    // its arguments.
                    Fragment newfragment = Fragment.instantiate(getActivity(), NewsItem.class.getName(), tmpArgs);
                    // The list fragment is found by its tag so it can be hidden rather than
                    // removed, which keeps its view and scroll state.
                    final Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The four animations are enter, exit, pop enter and pop exit, so opening and
                    // going back use the same slide pair.
                    transaction.setCustomAnimations(
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    // Hide and add in one transaction place the detail page in the tab content
                    // area over the list.
                    transaction.hide(curFragment);
                    transaction.add(android.R.id.tabcontent, newfragment);
                    // Adding to the back stack makes Back reverse the whole transaction: the page
                    // is removed and the list shown again.
                    transaction.addToBackStack(null);
                    transaction.commit();
                    ((Main)getActivity()).setBackButton();
                 }
             }
        );
        return view;
    }
    
    @Override
    protected int getErrorMessageId() {
        return R.string.news_get_error;
    }

    /**
     * Binds model items to rows of R.layout.newslistitem; the font and image loader are read from
     * the application once, when the adapter is built.
     */
    private class  NewsListAdapter extends ArrayAdapter<com.ralnovio.models.NewsItem> {
        Context     context; 
        LayoutInflater mInflater;
        Typeface    titleFont = getRalnovioApp().getTitleFont();
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();
            
        public NewsListAdapter(Context context, ArrayList<com.ralnovio.models.NewsItem> mItems) {
            super(context, R.layout.newslistitem, mItems);
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


    /**
     * Row views are recycled, so font, colour, size and line limits are set only when a row is
     * inflated, while background, text and image are set again on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // create a new view of my layout and inflate it in the row
        ViewHolder holder;
        
        if(convertView==null){       
        convertView = mInflater.inflate( R.layout.newslistitem, parent, false);
        holder = new ViewHolder();
                        
        holder.ivIcon = (ImageView)convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
                holder.tvTitle.setTypeface(titleFont);
        holder.tvTitle.setTextColor(getRalnovioApp().getColor("title_color")); //$NON-NLS-1$
        holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size")); //$NON-NLS-1$
                holder.tvTitle.setMaxLines(1);
                holder.tvTitle.setSingleLine();
                
                holder.tvText = (TextView)convertView.findViewById(R.id.text);
                holder.tvText.setMaxLines(5);
        holder.tvText.setTextColor(getRalnovioApp().getColor("regular_text_color")); //$NON-NLS-1$
        holder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size")); //$NON-NLS-1$

                convertView.setTag(holder);
        }else {
                holder = (ViewHolder) convertView.getTag();
        }

        /* Set the list item background color */
        GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
        // mutate() gives each copy its own state, so setColor changes only this row's drawable and
        // not the application's shared content block background.
        backgroundEven.setColor(getRalnovioApp().getColor("list_even")); //$NON-NLS-1$
        GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
        backgroundOdd.setColor(getRalnovioApp().getColor("list_odd")); //$NON-NLS-1$
        ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected")); //$NON-NLS-1$

        // A StateListDrawable uses the first entry that matches, so pressed, focused and selected
        // come first and the empty state set, which matches anything, must be last.
        StateListDrawable statesEven = new StateListDrawable();
        statesEven.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
        statesEven.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
        statesEven.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
        statesEven.addState(new int [] { }, backgroundEven);

        StateListDrawable statesOdd = new StateListDrawable();
        statesOdd.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
        statesOdd.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
        statesOdd.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
        statesOdd.addState(new int [] { }, backgroundOdd);
        
        // Rows alternate colour by position: 0, 2, 4 get list_even and 1, 3, 5 get list_odd.
        if (position % 2 == 0) {
            convertView.setBackgroundDrawable(statesEven);
        } else {
            convertView.setBackgroundDrawable(statesOdd);
        }
        
        holder.tvTitle.setText(getItem(position).getTitle());   
        // The excerpt is read as HTML, so tags are rendered as styled text instead of shown
        // literally.
        holder.tvText.setText(Html.fromHtml(getItem(position).getExcerpt()));   
        
        // A positive id means a placeholder drawable exists; otherwise the row's image is cleared
        // while loading.
        final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image"); //$NON-NLS-1$
        imageLoader.displayImage(getItem(position).getThumbnail(), holder.ivIcon, null, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Clearing or replacing the image at load start stops a recycled row from briefly
                // showing the previous item's thumbnail.
                if (dummyImageId > 0 ){
                    ((ImageView) view).setImageResource(dummyImageId);
                }else{
                    ((ImageView) view).setImageBitmap(null);
                }
            }
            // The retry passes no listener, so a second failure does not start another retry.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            	// Retry without this listener
            	imageLoader.displayImage(imageUri, (ImageView) view);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }
            
        });
               
        return convertView;
    }

}
    
    /**
     * Caches the row's child views in the row's tag so getView skips findViewById on recycled
     * rows.
     */
    private class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvText;
        ImageView ivArrow;
    }
}
