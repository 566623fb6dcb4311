/*
 * Fetches agenda data through the base HttpAdapterViewFragment and turns one JSON answer into a
 * single sorted list of agenda items. addItems merges two sources from that answer: the entries of
 * the "items" array and the events parsed from the "ical" text. It then sorts the whole list. The
 * list and the adapter are created lazily and share the same ArrayList, so whatever addItems adds
 * or reorders is what the rows show. A row tap hands the chosen item and the sub-app code to an
 * AgendaItem fragment, which is added over this one in the tab content and placed on the back
 * stack.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.http.HttpAdapterViewFragment;

import fresh.mavie.R;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agenda list page: the CMS items of ACTION_GET_AGENDA and the events of its "ical" text, sorted
 * by start. Tapping a row opens the AgendaItem page on top of this list.
 */
public class Agenda extends HttpAdapterViewFragment<Agenda.AgendaListAdapter, com.ralnovio.models.AgendaItem> {

	/**
	 * Created by getItems on first use. addItems writes to this list directly, so getItems or
	 * getAdapter must have run before it.
	 */
	private ArrayList<com.ralnovio.models.AgendaItem> mItems;
	private AgendaListAdapter mAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.agenda;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_AGENDA";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.agenda_get_error;
	}

	@Override
	protected AgendaListAdapter getAdapter() {
		// Built once around the same list that getItems returns; later calls reuse it.
		if (mAdapter == null) {
			mAdapter = new AgendaListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<com.ralnovio.models.AgendaItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<com.ralnovio.models.AgendaItem>();
		}
		return mItems;
	}

	/**
	 * CMS items (start and end in unix seconds, end optional) and the VEVENTs of the "ical" text;
	 * an iCal date without a time is a day in the local time zone.
	 */
	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// If "items" is missing, getJSONArray throws and all CMS entries are skipped, but the
			// ical part below still runs. A bad entry mid-array also ends the loop, and the
			// entries before it stay in the list.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				Calendar start = Calendar.getInstance();
				// start is in seconds and Calendar wants milliseconds, so e.g. 3600 becomes
				// 3600000.
				start.setTimeInMillis(1000L * tmp.getLong("start"));
				Calendar end = null;
				// optLong gives 0 when end is absent or not a number, so a missing, zero or
				// negative end leaves end null.
				if (tmp.optLong("end") > 0) {
					end = Calendar.getInstance();
					end.setTimeInMillis(1000L * tmp.getLong("end"));
				}
				// title is required, since getString throws and ends the loop. content and
				// location fall back to an empty string through optString.
				mItems.add(new com.ralnovio.models.AgendaItem(tmp.getString("title"), tmp.optString("content"),
						tmp.optString("location"), start, end, com.ralnovio.models.AgendaItem.INPUT_TYPE_CMS, null));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// optString gives an empty string when "ical" is missing, so the parser only runs on
		// non-empty text.
		if (jsonItems.optString("ical").length() > 0) {
			try {
				// Any failure while parsing or while reading one event is caught below and logged;
				// events added before it stay in the list.
				net.fortuna.ical4j.model.Calendar ical = new CalendarBuilder().build(new StringReader(jsonItems.getString("ical")));
				// Only VEVENT components are read; any other component type in the calendar is
				// ignored.
				for (Object o : ical.getComponents(Component.VEVENT)) {
					VEvent event = (VEvent) o;
					// Events without a start are skipped, while a missing end, summary,
					// description or location becomes null or an empty string below.
					if (event.getStartDate() == null) {
						continue;
					}
					Calendar start = toCalendar(event.getStartDate().getDate());
					Calendar end = event.getEndDate() == null ? null : toCalendar(event.getEndDate().getDate());
					mItems.add(new com.ralnovio.models.AgendaItem(
							event.getSummary() == null ? "" : event.getSummary().getValue(),
							event.getDescription() == null ? "" : event.getDescription().getValue(),
							event.getLocation() == null ? "" : event.getLocation().getValue(),
							start, end, com.ralnovio.models.AgendaItem.INPUT_TYPE_ICAL, event));
				}
			} catch (Exception e) {
				Log.e("Agenda", "ical: " + e);
			}
		}
		// The sort runs after both sources, even when the CMS part failed, so CMS items and iCal
		// events end up interleaved in the order AgendaItem defines.
		Collections.sort(mItems);
	}

	/**
	 * A timed value keeps its instant. A whole-day value is read again from its eight-digit day
	 * text in the device's time zone and then passed to AgendaItem.clearCalendarTime.
	 */
	private static Calendar toCalendar(net.fortuna.ical4j.model.Date date) throws java.text.ParseException {
		Calendar c = Calendar.getInstance();
		// DateTime extends the ical4j Date, so this test is what tells timed values apart from
		// whole days.
		if (date instanceof DateTime) {
			c.setTime(date);
		} else {
			// A ParseException here propagates to the catch in addItems and stops reading any
			// further events.
			Date day = new SimpleDateFormat("yyyyMMdd").parse(date.toString());
			c.setTime(day);
			com.ralnovio.models.AgendaItem.clearCalendarTime(c);
		}
		return c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super builds the view, so getAdapterView can only be used after this call.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		getAdapterView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Bundle tmpArgs = new Bundle();
				// position indexes mItems directly, which works because the adapter shows this
				// same list in the same order.
				tmpArgs.putSerializable("agendaItem", mItems.get(position));
				tmpArgs.putString("subAppCode", getSubAppCode());

				Fragment newfragment = Fragment.instantiate(getActivity(), AgendaItem.class.getName(), tmpArgs);
				// The current page is found by its tag and hidden, not removed, so going back
				// shows it again with its list and scroll state intact.
				Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				// The same slide pair is used for entering, leaving and both back-stack pops, so
				// going back plays the same animations.
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment);
				// Placing the hide and the add on the back stack lets the back key undo both as
				// one step.
				transaction.addToBackStack(null);
				transaction.commit();
				((Main) getActivity()).setBackButton();
			}
		});

		return view;
	}

	/**
	 * Rows: the start day badge, the title and the date/time label of the item.
	 */
	class AgendaListAdapter extends ArrayAdapter<com.ralnovio.models.AgendaItem> {
		LayoutInflater mInflater;

		public AgendaListAdapter(Context context, ArrayList<com.ralnovio.models.AgendaItem> items) {
			super(context, R.layout.agendalistitem, items);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and every field is set again below, so nothing from its
			// previous item remains.
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.agendalistitem, parent, false);
			}
			com.ralnovio.models.AgendaItem item = getItem(position);

			TextView day = (TextView) view.findViewById(R.id.day);
			day.setText(item.getStartDateString(getContext()));
			day.setTypeface(getRalnovioApp().getTitleFont());
			day.setTextColor(getRalnovioApp().getColor("title_color"));

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.getTitle());
			title.setTypeface(getRalnovioApp().getTitleFont());
			title.setTextColor(getRalnovioApp().getColor("title_color"));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));

			TextView time = (TextView) view.findViewById(R.id.date);
			time.setText(item.getTimeString(getContext(), item.getStartDate(), false));
			time.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));

			// The shared content-block background is copied and mutated per row, so setting a
			// colour here leaves the original untouched; the cast expects a GradientDrawable.
			GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
			GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
			ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected"));

			// The first matching state wins, so pressed, focused and selected come before the
			// empty state set, which matches every row.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
			states.addState(new int[] { android.R.attr.state_focused }, backgroundPressed);
			states.addState(new int[] { android.R.attr.state_selected }, backgroundPressed);
			// Even positions get list_even and odd ones list_odd; e.g. rows 0 and 2 share one
			// colour and row 1 gets the other.
			states.addState(new int[] {}, position % 2 == 0 ? backgroundEven : backgroundOdd);
			view.setBackgroundDrawable(states);

			return view;
		}
	}
}
