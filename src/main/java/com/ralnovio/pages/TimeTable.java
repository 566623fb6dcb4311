/*
 * Shows a timetable list fetched with the "ACTION_GET_TIME_TABLE" request and opens a
 * TimeTablePage for a tapped row. addItems appends each title/url pair from the response's "items"
 * array into mItems. That same list backs the adapter, so getView and the click handler index into
 * exactly what the list shows. A click hides this fragment, adds the detail page in the tab
 * content area and records both steps on the back stack. Rows get alternating even/odd backgrounds
 * that switch to the selected color when pressed, focused or selected.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.TimeTableItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTable extends HttpAdapterViewFragment {

	/**
	 * Created lazily by getItems and shared by the adapter, addItems and the click handler.
	 */
	private ArrayList<TimeTableItem> mItems;
	private TimeTableListAdapter mAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.timetable;
	}	

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TIME_TABLE";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderFooterHack(true);
	}
	
	@Override
	protected TimeTableListAdapter getAdapter() {
		// The adapter is built once around the list from getItems, so items appended later show up
		// in it without building a new adapter.
		if (mAdapter == null) {
			mAdapter = new TimeTableListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<TimeTableItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<TimeTableItem>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// A missing key or wrong type throws JSONException, which ends the loop early; items
			// added before the failure stay in the list.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				mItems.add(new TimeTableItem(tmp.getString("title"), tmp.getString("url")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		getAdapterView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//position -1 to compensate header
				Bundle tmpArgs = new Bundle();
				// With the header at position 0, tapping the first item gives position 1 and reads
				// mItems.get(0); the chosen url is the only argument TimeTablePage receives.
				tmpArgs.putString("url", mItems.get(position-1).getUrl());
				
				//create fragment and load transition 
				Fragment newfragment = Fragment.instantiate(getActivity(), TimeTablePage.class.getName(), tmpArgs);

				// The current fragment is looked up by its tag and then hidden, not replaced, so
				// it keeps its view while the detail page sits on top.
				Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(
						getFragmentTag());
				
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				transaction.hide(curFragment);

				transaction.add(android.R.id.tabcontent, newfragment);
				// Adding to the back stack lets the back button undo both the hide and the add in
				// one step.
				transaction.addToBackStack(null);

				transaction.commit();

				((Main) getActivity()).setBackButton();
			}
		});
		
		return view;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.timetable_get_error;
	}
	
	private class TimeTableListAdapter extends ArrayAdapter<TimeTableItem> {

		Context context;
		LayoutInflater mInflater;

		public TimeTableListAdapter(Context context, ArrayList<TimeTableItem> items) {
			super(context, R.layout.timetableitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			
			if (view == null) {
				view = mInflater.inflate(R.layout.timetableitem, parent, false);
			}
			TimeTableItem item = mItems.get(position);

			TextView title = ((TextView) view.findViewById(R.id.title));
			title.setText(item.getTitle());
			
			//set fonts by application override 
			Typeface marker = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
			title.setTypeface(marker);
			
			title.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
			
			//set background for this item on odd and even items
			GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
			
			GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();	
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
			
			ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected"));
			
			StateListDrawable statesEven = new StateListDrawable();
			statesEven.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
			statesEven.addState(new int[] { android.R.attr.state_focused }, backgroundPressed);
			statesEven.addState(new int[] { android.R.attr.state_selected }, backgroundPressed);
			// StateListDrawable uses the first entry that matches, and the empty state set matches
			// any state, so it must come after the pressed, focused and selected entries.
			statesEven.addState(new int[] {}, backgroundEven);
			
			StateListDrawable statesOdd = new StateListDrawable();
			statesOdd.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
			statesOdd.addState(new int[] { android.R.attr.state_focused }, backgroundPressed);
			statesOdd.addState(new int[] { android.R.attr.state_selected }, backgroundPressed);
			statesOdd.addState(new int[] {}, backgroundOdd);
			
			StateListDrawable backgroundDrawable;
			
			// Position 0 gets the even color, position 1 the odd color, and so on alternately.
			backgroundDrawable = position % 2 != 0 ? statesOdd
					: statesEven;

			view.setBackgroundDrawable(backgroundDrawable);

			return view;
		}

	}
}
