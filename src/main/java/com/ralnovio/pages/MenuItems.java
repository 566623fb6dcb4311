/*
 * Lists the items of one menu category, passed as the "items" argument, with a title, description
 * and price label on each row. onCreate reads the argument and builds the adapter before
 * onCreateView binds it to the list. The inflated view is cached, so repeated onCreateView calls
 * reuse the same list without setting it up again.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.models.MenuCategoryItem;

import fresh.mavie.R;

import java.util.ArrayList;

public class MenuItems extends RalnovioPage{
	/**
	 * Cached root view; once it is set, later onCreateView calls skip inflation and list setup.
	 */
	private View mView;
	
	private ArrayList<MenuCategoryItem> items;
	private MenuListAdapter adapter;
	
	private Context context;
	
	protected int getLayoutId(){
		return R.layout.menuitems;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Without arguments the page starts with an empty list. The cast expects the "items" value
		// to be an ArrayList of MenuCategoryItem, as Menu2 passes it.
		items = getArguments() != null ? (ArrayList<MenuCategoryItem>) getArguments().get("items") : new ArrayList<MenuCategoryItem>();
		adapter = new MenuListAdapter(getActivity(), items);
		// Stored for onCreateView, which reads theme flags through this context's application.
		context = getActivity();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if(mView == null){
			mView = super.onCreateView(inflater, container, savedInstanceState);
			
			ListView listView = (ListView) mView.findViewById(R.id.mlist);
			listView.setAdapter(adapter);
		
			// The has_news_divider theme flag picks an image divider; otherwise the divider height
			// is set to zero.
			if(((RalnovioApplication)context.getApplicationContext()).getBool("has_news_divider")){
				listView.setDivider(getResources().getDrawable(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("news_divider")));
			}
			else{
				listView.setDividerHeight(0);
			}
		}
		

        // Keep the page background transparent.
		mView.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		
		return mView;
	}
	
	/**
	 * Binds each MenuCategoryItem to a row inflated from menulistsubitem.
	 */
	private class MenuListAdapter extends ArrayAdapter<MenuCategoryItem>{

		Context context;
		LayoutInflater mInflater;
		
		public MenuListAdapter(Context context, ArrayList<MenuCategoryItem> items) {
			super(context, R.layout.menulistsubitem, items);
			this.context = context;
			mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are reused as given. Every field is set below, so no value from a
			// previous item remains visible.
			if(convertView == null){
				view = mInflater.inflate(R.layout.menulistsubitem, parent, false);
			}else{
				view = convertView;
			}
			
			// Even and odd positions get different theme selectors: row 0 uses list_selector_even
			// and row 1 uses list_selector_odd.
			if(position % 2 == 0){
				view.setBackgroundResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("list_selector_even"));
			}else{
				view.setBackgroundResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("list_selector_odd"));
			}
		
			
			((TextView)view.findViewById(R.id.price_title)).setText(getItem(position).getTitle());
			((TextView) view.findViewById(R.id.price_title)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
			((TextView) view.findViewById(R.id.price_title)).setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 18, getResources().getDisplayMetrics()));
			
			((TextView)view.findViewById(R.id.price_description)).setText(getItem(position).getDescription());
			((TextView)view.findViewById(R.id.price_description)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
			
			((ImageView)view.findViewById(R.id.price_background)).setImageResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("price_holder"));
			
			((TextView)view.findViewById(R.id.price_text)).setText("€ " + getItem(position).getPrice());
			((TextView)view.findViewById(R.id.price_text)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("price_text_color"));
			
			return view;
		}
	}
}
