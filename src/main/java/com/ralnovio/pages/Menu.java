/*
 * Fetches the restaurant menu through the HTTP list fragment base class using the
 * "ACTION_GET_MENU_ITEMS" request, parses the reply into categories that each hold their menu
 * items, and lists the category titles. Tapping a category hides this fragment and adds a
 * MenuItems fragment holding that category's items in the tab content area, on the back stack. The
 * adapter and the parsed list are created lazily and share the same list object.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.MenuCategory;
import com.ralnovio.models.MenuCategoryItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends HttpAdapterViewFragment {
	
	private MenuListAdapter mAdapter;
	
	private ArrayList<MenuCategory> mItems;
	
	@Override
	protected int getLayoutId() {
		return R.layout.menu;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MENU_ITEMS";
	}
	

	/**
	 * The adapter wraps the very list that getItems returns, so the categories added in addItems
	 * are the rows the list view shows.
	 */
	@Override
	protected MenuListAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new MenuListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<MenuCategory> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<MenuCategory>();
		}
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			
			// Expects {"items": [{"itemid", "title", "items": [{"itemid", "title", "description",
			// "price"}]}]}, where each category has its own item array.
			JSONArray jsonarray = jsonItems.getJSONArray("items");

			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject category = jsonarray.getJSONObject(i);
				
				JSONArray menuitems = category.getJSONArray("items");

				ArrayList<MenuCategoryItem> categoryItems = new ArrayList<MenuCategoryItem>();
				
				for (int j = 0; j < menuitems.length(); j++) {
					JSONObject menuitem = menuitems.getJSONObject(j);
					
					categoryItems.add(new MenuCategoryItem(
							menuitem.getInt("itemid"),
							menuitem.getString("title"),
							menuitem.getString("description"),
							menuitem.getString("price")
							));
				}
				
				// A category is appended only after all its items are parsed; a JSONException
				// stops parsing, keeps the categories already added and drops the current one.
				mItems.add(new MenuCategory(
						category.getInt("itemid"),
						category.getString("title"),
						categoryItems
					)
				);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The adapter view only exists after the base class has built the layout in
		// super.onCreateView.
		ListView listView = (ListView) getAdapterView();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				Bundle tmpArgs = new Bundle();
				// The row position indexes mItems directly, which holds because the adapter is
				// backed by that same list.
				tmpArgs.putSerializable("items", mItems.get(position).getItems());
				
				Fragment newfragment = Fragment.instantiate(getActivity(), MenuItems.class.getName(), tmpArgs);
				Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
				
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				
				transaction.setCustomAnimations(
						android.R.anim.slide_in_left,android.R.anim.slide_out_right
						,android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				
				// Hiding instead of replacing keeps this list and its state; popping the back
				// stack reverses both the hide and the add with the reverse animations.
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment);
				
				transaction.addToBackStack(null);
				transaction.commit();
				
				// Make back visible
				((Main) getActivity()).setBackButton();
			}
		});
		
		return view;
	}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.menu_get_error;
	}
	
	
	private class MenuListAdapter extends ArrayAdapter<MenuCategory> {
		Context context;
		LayoutInflater mInflater;

		public MenuListAdapter(Context context, ArrayList<MenuCategory> items) {
			super(context, R.layout.menulistitem, items);
			this.context = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			
			if (convertView == null) {
				view = mInflater.inflate(R.layout.menulistitem, parent, false);
			} else {
				view = convertView;
			}
			
			// Background, text and styling are set again on every call because a recycled
			// convertView may still show another row.
			view.setBackgroundResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("list_selector"));
			
			((TextView)view.findViewById(R.id.text)).setText(getItem(position).getTitle());
			((TextView)view.findViewById(R.id.text)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
			
			((TextView)view.findViewById(R.id.text))
					.setTextSize(TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_PX, 
							18,
							getResources().getDisplayMetrics())
					);
			
			return view;
		}
	}
}
