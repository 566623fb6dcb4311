/*
 * Shows a reservation page: it loads a phone number and a description over HTTP, lets the user
 * dial that number, and checks and posts a booking form with date, time, party size, phone and
 * email. onResume starts the load or redraws values already loaded. onHttpResponseSuccess stores
 * the reply and calls fillContent, which chooses between the empty-page message and the form. The
 * date and time fields are static so the nested picker dialogs can read their text and write the
 * chosen value back; onDestroy clears them. Sending opens a blocking progress dialog that either
 * post reply, success or error, dismisses.
 */
package com.ralnovio.pages;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Reservation extends HttpFragment
{

	private Button callButton;
	private TextView noReservationPage;
	private ScrollView reservationView;
	private TextView descriptionView;
	/**
	 * Static so the static DatePickerFragment can read and write it; holds dd-MM-yyyy text.
	 */
	private static EditText dateEdit;
	/**
	 * Static for TimePickerFragment; holds 24-hour HH:mm text.
	 */
	private static EditText timeEdit;
	private Button sendButton;
	private EditText personsEdit;
	private EditText phoneEdit;
	private EditText emailEdit;
	/**
	 * Filled from the GET reply; an empty string means the reply carried no number.
	 */
	private String phoneNumber = "";
	/**
	 * Filled from the GET reply; while it stays empty, onResume treats the page as not loaded and
	 * loads again.
	 */
	private String description = "";
	/**
	 * Shown while a post is running; both response handlers dismiss it for
	 * ACTION_POST_RESERVATION.
	 */
	private ProgressDialog postReservation;

	@Override
	protected int getLayoutId()
	{
		return R.layout.reservation;
	}

	@Override
	protected String getRequestAction()
	{
		return "ACTION_GET_RESERVATION";
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A request still running for this page will answer through onHttpResponseSuccess, so only
		// the spinner is shown. An empty description counts as not loaded yet; otherwise the
		// stored values are redrawn.
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId()))
		{
			startSpinner();
		}
		else if (description.equals(""))
		{
			loadData();
		}
		else
		{
			removeSpinner();
			fillContent();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Views are looked up and wired only while noReservationPage is still null, which is the
		// first call for this fragment instance.
		if (noReservationPage == null)
		{
			noReservationPage = (TextView) view.findViewById(R.id.empty_list_view_message);
			reservationView = (ScrollView) view.findViewById(R.id.options);
			callButton = (Button) view.findViewById(R.id.call);
			sendButton = (Button) view.findViewById(R.id.send);
			descriptionView = (TextView) view.findViewById(R.id.description);
			dateEdit = (EditText) view.findViewById(R.id.date);
			timeEdit = (EditText) view.findViewById(R.id.time);
			personsEdit = (EditText) view.findViewById(R.id.persons);
			phoneEdit = (EditText) view.findViewById(R.id.phone);
			emailEdit = (EditText) view.findViewById(R.id.email);

			TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(
					Context.TELEPHONY_SERVICE);
			// A non-null line number makes the call button a styled button that opens the dialer
			// with phoneNumber filled in. Otherwise it is drawn as plain left-aligned text with no
			// click handler.
			if (tMgr.getLine1Number() != null)
			{
				callButton.setBackgroundColor((getRalnovioApp()).getColor("button_background_color"));
				callButton.setTextColor(getRalnovioApp().getColor("button_text_color"));
				callButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + phoneNumber));
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callIntent);
					}
				});
			}
			else
			{
				callButton.setBackgroundDrawable(null);
				callButton.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				callButton.setGravity(Gravity.LEFT);
			}

			((TextView) view.findViewById(R.id.date_text)).setTextColor(getRalnovioApp().getColor(
					"regular_text_color"));
			((TextView) view.findViewById(R.id.time_text)).setTextColor(getRalnovioApp().getColor(
					"regular_text_color"));
			((TextView) view.findViewById(R.id.persons_text)).setTextColor(getRalnovioApp().getColor(
					"regular_text_color"));
			((TextView) view.findViewById(R.id.phone_text)).setTextColor(getRalnovioApp().getColor(
					"regular_text_color"));
			((TextView) view.findViewById(R.id.email_text)).setTextColor(getRalnovioApp().getColor(
					"regular_text_color"));
			descriptionView.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			descriptionView.setText(description);

			sendButton.setBackgroundColor(getRalnovioApp().getColor("button_background_color"));
			sendButton.setTextColor(getRalnovioApp().getColor("button_text_color"));
		

			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			
			// Calendar.MONTH is zero-based, hence month + 1. Day 7 with MONTH 2 gives "07-03-"
			// followed by the year. This is the dd-MM-yyyy form that the validators and
			// DatePickerFragment split on '-'.
			dateEdit.setText(new StringBuilder().append(String.format("%02d", day)).append("-")
					.append(String.format("%02d", month + 1)).append("-").append(year));
			dateEdit.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View arg0, MotionEvent event)
				{
					// Only the finger lift opens the picker. Returning true for every event
					// consumes it, so the EditText's own touch handling does not run.
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						Log.v("startdialog", "startdialog");
						DialogFragment newFragment = new DatePickerFragment();
						newFragment.show(getFragmentManager(), "dialog");
					}
					return true;
				}
			});
			// 24-hour HH:mm text: hour 9, minute 5 gives "09:05", which TimePickerFragment splits
			// on ':'.
			timeEdit.setText(new StringBuilder().append(String.format("%02d", hour)).append(":")
					.append(String.format("%02d", minute)));
			timeEdit.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View arg0, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						DialogFragment newFragment = new TimePickerFragment();
						newFragment.show(getFragmentManager(), "dialog");
					}
					return true;
				}
			});

			personsEdit.setText("2");
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					attemptFormSend();
				}
			});
		}

		return view;
	}

	private void attemptFormSend()
	{
		// Old error markers are cleared so only this attempt's problems show. Every field is
		// checked, so several can be flagged at once.
		dateEdit.setError(null);
		timeEdit.setError(null);
		personsEdit.setError(null);
		phoneEdit.setError(null);
		emailEdit.setError(null);

		boolean error = false;
		
		// The time is checked only once the date passes, because isValidReservationTimeString
		// reads the date parts and compares them with today.
		if (!isValidReservationDateString(dateEdit.getText().toString()))
		{
			error = true;
			dateEdit.setError(getRalnovioApp().getString(R.string.reservation_error_date));
		}
		else if (!isValidReservationTimeString(dateEdit.getText().toString(), timeEdit.getText().toString()))
		{
			error = true;
			timeEdit.setError(getRalnovioApp().getString(R.string.reservation_error_time));
		}
		try {
			// Blank text, non-numeric text or a number outside int range fails.
			Integer.valueOf(personsEdit.getText().toString());
		}
		catch (NumberFormatException e) {
			error = true;
			personsEdit.setError(getRalnovioApp().getString(R.string.reservation_error_persons));
		}
		if (phoneEdit.getText().toString().equals("")) {
			error = true;
			phoneEdit.setError(getRalnovioApp().getString(R.string.reservation_error_phone));
		}
		// The email check only requires an '@' somewhere in the text.
		if (!emailEdit.getText().toString().contains("@")) {
			error = true;
			emailEdit.setError(getRalnovioApp().getString(R.string.reservation_error_email));
		}
		
		if (error)
		{
			Toast toast = Toast.makeText(getActivity(), getString(R.string.reservation_not_complete), Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			// Indeterminate and not cancelable, so the form stays blocked until a response handler
			// for ACTION_POST_RESERVATION dismisses it.
			postReservation = ProgressDialog.show(getActivity(), getString(R.string.reservation_send_title),
				getString(R.string.reservation_send_msg), true, false);
			HttpRequestServiceHelper.postReservation(getRalnovioApp(), getSubAppCode(), getPageId(), 
					dateEdit.getText().toString(), timeEdit.getText().toString(), 
					personsEdit.getText().toString(), phoneEdit.getText().toString(), 
					emailEdit.getText().toString());	

		}
	}

	/**
	 * Splits on '-' and passes the parts as year, month and day to isValidReservationDate. Text
	 * without exactly three numeric parts gives false; "7-3", for example, has only two parts.
	 */
	private static boolean isValidReservationDateString(String dateString)
	{
		boolean result = false;
		String date[] = dateString.split("\\-");
		if (date.length == 3) {
			
			try {
				result = isValidReservationDate(Integer.valueOf(date[2]), Integer.valueOf(date[1]), Integer.valueOf(date[0]));
			}
			catch (NumberFormatException e) {
	
			}
		}
		return result;
	}

	/**
	 * GregorianCalendar is lenient by default, so an out-of-range day or month rolls over into a
	 * later date before the comparison.
	 */
	private static boolean isValidReservationDate(int year, int month, int day)
	{
		Calendar now = Calendar.getInstance();
		// Midnight of the given day (month 1 to 12) is compared with midnight today, so today passes.
		GregorianCalendar reservationDate = new GregorianCalendar(year, month - 1, day);
		return (reservationDate.compareTo(new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))) >= 0);
	}

	/**
	 * On today's date (dd-MM-yyyy, already checked) the time must not be before the current hour
	 * and minute; on a later day any time passes. Any text other than two ':'-separated numbers
	 * gives false.
	 */
	private static boolean isValidReservationTimeString(String dateString, String timeString)
	{
		boolean result = false;
		String time[] = timeString.split("\\:");
		String date[] = dateString.split("\\-");
		if (time.length == 2) {
			Calendar now = Calendar.getInstance();
			try {
				int hour = Integer.valueOf(time[0]);
				int minute = Integer.valueOf(time[1]);
				// The date text is parsed again and compared with today part by part. Any
				// difference means a later day, because the date check has already passed, so any
				// time is accepted.
				if (Integer.valueOf(date[0]) != now.get(Calendar.DAY_OF_MONTH) || Integer.valueOf(date[1]) != now.get(Calendar.MONTH) + 1
						|| Integer.valueOf(date[2]) != now.get(Calendar.YEAR)) {
					result = true;
				}
				else if (hour < now.get(Calendar.HOUR_OF_DAY)) {
					result = false;
				}
				else if ((hour == now.get(Calendar.HOUR_OF_DAY)) && (minute < now.get(Calendar.MINUTE))) {
					result = false;
				}
				else {
					result = true;
				}
			}
			catch (NumberFormatException e) {
				
			}
		}
		return result;
	}

	
	/**
	 * When both values are empty, only the message shows. Otherwise the form shows and each empty
	 * value hides its own view. The call button text is set even when the button is hidden.
	 */
	public void fillContent()
	{
		if (phoneNumber.equals("") && description.equals(""))
		{
			noReservationPage.setVisibility(View.VISIBLE);
			reservationView.setVisibility(View.GONE);
		}
		else
		{
			noReservationPage.setVisibility(View.GONE);
			reservationView.setVisibility(View.VISIBLE);

			if (phoneNumber.equals(""))
			{
				callButton.setVisibility(View.GONE);
			}
			if (description.equals(""))
			{
				descriptionView.setVisibility(View.GONE);
			}
			callButton.setText(getRalnovioApp().getResources().getString(
					R.string.reservation_button_call)
					+ ": " + phoneNumber);
			descriptionView.setText(description);
		}
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent)
	{
		// Reply to the form post: the form is hidden and a success message is inserted at the top
		// of the after_form_send layout.
		if (requestAction.equals("ACTION_POST_RESERVATION"))
		{
			postReservation.dismiss();
			getView().findViewById(R.id.form).setVisibility(View.GONE);
			TextView view = new TextView(getActivity());
			view.setText(getString(R.string.reservation_send_success));
			view.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 10 dp converted to pixels for the side margins; at a density of 2.0 this gives 20
			// px.
			int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
					.getDisplayMetrics());
			lp.setMargins(pixels, 0, pixels, 0);
			view.setLayoutParams(lp);
			LinearLayout parent = (LinearLayout)getView().findViewById(R.id.after_form_send);
			parent.addView(view, 0);
		}
		else if (requestAction.equals("ACTION_GET_RESERVATION"))
		{
			try
			{
				Log.i("reservation", strResponse);
				// Each key is optional, and a missing key keeps the previous value. A
				// JSONException shows the page error instead of content.
				if (jsonResponse.has("phonenumber"))
				{
					phoneNumber = jsonResponse.getString("phonenumber");
				}
			
				if (jsonResponse.has("description"))
				{
					description = jsonResponse.getString("description");
				}
				fillContent();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				showError();
			}
			// The base handler still runs, whether content or the error was shown.
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent)
	{
		// Load failures go to the base handler. A failed post closes the progress dialog and shows
		// a toast, leaving the form filled so it can be sent again. Other actions are ignored.
		if (requestAction.equals("ACTION_GET_RESERVATION"))
		{
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
		else if (requestAction.equals("ACTION_POST_RESERVATION"))
		{
			postReservation.dismiss();
			Toast toast = Toast.makeText(getActivity(), getString(R.string.reservation_send_error), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	protected int getErrorMessageId()
	{
		return R.string.reservation_get_error;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clearing the static fields drops their references to this destroyed fragment's views.
		dateEdit = null;
		timeEdit = null;
	}

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Turns the field's dd-MM-yyyy text into year, zero-based month and day so the picker
			// opens on the current value. This relies on the field holding that format.
			String dateArray[] = dateEdit.getText().toString().split("-");
		
			Dialog d = new DatePickerDialog(getActivity(), this, Integer.parseInt(dateArray[2]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[0]));
			return d;
		}

		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// month here is zero-based, as Calendar expects, and isValidReservationDate takes it
			// as 1 to 12. A date it rejects is replaced by today.
			if (!isValidReservationDate(year, month + 1, day)) {
				Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				
			}
			// Written in the same dd-MM-yyyy form onCreateView uses, so the validators and the
			// next dialog can parse it.
			dateEdit.setText(new StringBuilder().append(String.format("%02d", day)).append("-")
					.append(String.format("%02d", month + 1)).append("-").append(year));
			
		}
	}

	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The HH:mm text gives the picker's starting hour and minute; the final true argument
			// selects 24-hour mode.
			String timeArray[] = timeEdit.getText().toString().split(":");
			
			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]), true);
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			
			// No check against the current time is made here; attemptFormSend does that when the
			// form is sent.
			timeEdit.setText(new StringBuilder().append(String.format("%02d", hourOfDay)).append(":")
					.append(String.format("%02d", minute)));

		}
	}


}
