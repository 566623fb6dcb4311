/*
 * Shows one agenda entry as a page: title, date, optional location and an HTML body, plus buttons
 * to add the entry to a calendar and to share it. onCreate reads the entry and the sub-app code
 * from the fragment arguments, and onCreateView builds the view from them only once, caching it in
 * mView so later calls reuse the same widgets. Each button stays visible only when some installed
 * activity can handle its intent. The content block background and the wrapper padding are
 * reapplied on every onCreateView call.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

import java.util.List;

public class AgendaItem extends RalnovioPage {
	/**
	 * Entry being shown, taken only from the arguments; onCreateView dereferences it without a
	 * null check, so the arguments must carry it.
	 */
	private com.ralnovio.models.AgendaItem mAgendaItem;
	private Context mActivity;
	/**
	 * Built on the first onCreateView call and returned on every later call; a non-null value
	 * skips all construction.
	 */
	private View mView;
	/**
	 * Looks up the sub-app whose name goes into the share subject; it is an empty string when
	 * there are no arguments.
	 */
	private String mSubAppCode;
	private ImageButton mBtnAddToCalendar;
	private ImageButton mBtnShare;

	@Override
	protected int getLayoutId() {
		return R.layout.agendapageritem;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();
		// The entry arrives as a Serializable under "agendaItem"; without arguments the field
		// stays null.
		mAgendaItem = (com.ralnovio.models.AgendaItem) (getArguments() != null ? getArguments().getSerializable("agendaItem") : null);
		mSubAppCode = getArguments() != null ? getArguments().getString("subAppCode") : "";
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Construction runs only on the first call; later calls fall through to the styling block
		// below.
		if (mView == null) {
			mView = super.onCreateView(inflater, container, savedInstanceState);
			PackageManager packageManager = getRalnovioApp().getPackageManager();
			boolean isIntentSafe;
			
			// Add to calendar button 
			mBtnAddToCalendar = (ImageButton)mView.findViewById(R.id.btnAddToCalendar);
			Intent intent;
			// Devices at API 14 or later get an insert intent on the CalendarContract events URI
			// that carries a description and availability. Older devices fall back to an edit
			// intent with the event MIME type and fewer extras.
			if(android.os.Build.VERSION.SDK_INT >= 14) {
				intent = new Intent(Intent.ACTION_INSERT)
					.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra("beginTime", mAgendaItem.getStartDate().getTimeInMillis())
				.putExtra("title", mAgendaItem.getTitle())
				.putExtra("description", mAgendaItem.getContent())
				.putExtra("availability", 0);
				// A start date with no time of day, or a zero time, marks the event as all-day.
				if (com.ralnovio.models.AgendaItem.hasNoOrZeroTimeSet(mAgendaItem.getStartDate())) {
					intent.putExtra("allDay", true);
				}
				Log.e("agenda", "rrule: " + mAgendaItem.getRecurrenceRule());
				Log.e("agenda", "rdate: " + mAgendaItem.getRecurrenceDate());
				// The recurrence rule, recurrence dates and end time are optional and are added
				// only when the model has them.
				if(mAgendaItem.getRecurrenceRule() != null) {
					intent.putExtra("rrule", mAgendaItem.getRecurrenceRule());
				}
				if(mAgendaItem.getRecurrenceDate() != null) {
					intent.putExtra("rdate", mAgendaItem.getRecurrenceDate());
				}
				if(mAgendaItem.getEndDate() != null) {
					intent.putExtra("endTime", mAgendaItem.getEndDate().getTimeInMillis());
				}
			}
			else {
				intent = new Intent(Intent.ACTION_EDIT)
					.setType("vnd.android.cursor.item/event")
					.putExtra("beginTime", mAgendaItem.getStartDate().getTimeInMillis())
					.putExtra("title", mAgendaItem.getTitle());
					if (com.ralnovio.models.AgendaItem.hasNoOrZeroTimeSet(mAgendaItem.getStartDate())) {
						intent.putExtra("allDay", true);
					}
					
					if(mAgendaItem.getRecurrenceRule() != null) {
						intent.putExtra("rrule", mAgendaItem.getRecurrenceRule());
					}
					if(mAgendaItem.getRecurrenceDate() != null) {
						intent.putExtra("rdate", mAgendaItem.getRecurrenceDate());
					}
					if(mAgendaItem.getEndDate() != null) {
						intent.putExtra("endTime", mAgendaItem.getEndDate().getTimeInMillis());
					}
				}

			// If no installed activity resolves the intent, the button is removed, so a tap can
			// never find no handler.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
			isIntentSafe = list.size() > 0;
			
			// Final copy so the anonymous click listener can capture the intent.
			final Intent calendarIntent = intent;
			if(!isIntentSafe) {
				mBtnAddToCalendar.setVisibility(View.GONE);
			}
			else {
				mBtnAddToCalendar.setBackgroundDrawable(getRalnovioApp().getDrawable("add_to_calendar"));
				mBtnAddToCalendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = getResources().getString(R.string.news_share_chooser_title);
						Intent chooser = Intent.createChooser(calendarIntent, title);
						startActivity(chooser);
					}
				});
			}
			

			// Share button
			mBtnShare = (ImageButton)mView.findViewById(R.id.btnShare);
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			
			String subject = getResources().getString(R.string.agenda_share_subject);
			// SUB_APP_NAME is replaced before APP_NAME because the second placeholder is contained
			// in the first. Reversing the order would turn SUB_APP_NAME into "SUB_" plus the app
			// name. Example: "From SUB_APP_NAME in APP_NAME" becomes "From Events in MyApp", and
			// then a space and the entry title are appended.
			subject = subject.replace("SUB_APP_NAME", getRalnovioApp().getFavoriteByCode(mSubAppCode).getName());
			subject = subject.replace("APP_NAME", getRalnovioApp().getCommonString("app_name"));
			subject += " " + mAgendaItem.getTitle();
			
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			// The body is assembled as HTML from the subject, the start time and then the entry
			// content, which may contain markup of its own. It is flattened to plain text with
			// Html.fromHtml to match the text/plain type.
			String content = "<p>" + subject + "</p>";
			content += "<p>" + mAgendaItem.getTimeString(getRalnovioApp(), mAgendaItem.getStartDate(), false) + "</p>";		
			content += mAgendaItem.getContent();
			
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content).toString());
			
			
			packageManager = getRalnovioApp().getPackageManager();
			isIntentSafe = packageManager.queryIntentActivities(shareIntent, 0).size() > 0;
			if(!isIntentSafe) {
				mBtnShare.setVisibility(View.GONE);
			}
			else {
				mBtnShare.setBackgroundDrawable(getRalnovioApp().getDrawable("share"));
				mBtnShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = getResources().getString(R.string.agenda_share_chooser_title);
						Intent chooser = Intent.createChooser(shareIntent, title);
						startActivity(chooser);
						
					}
				});				
			}		

			
			TextView tvTitle = (TextView) mView.findViewById(R.id.title);
			tvTitle.setTypeface(getRalnovioApp().getTitleFont());
			tvTitle.setTextColor(getRalnovioApp().getColor("title_color"));
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
			tvTitle.setText(mAgendaItem.getTitle());
			
			TextView tvDate = (TextView) mView.findViewById(R.id.date);
			tvDate.setTypeface(getRalnovioApp().getTitleFont());
			tvDate.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			tvDate.setText(mAgendaItem.getTimeString(getRalnovioApp(), mAgendaItem.getStartDate(), false));
			
			String location = mAgendaItem.getLocation();
			// An empty location hides its row. Otherwise the text is a label from a string
			// resource plus ": " and the location.
			if(!"".equals(location)) {
				TextView tvLocation = (TextView) mView.findViewById(R.id.location);
				tvLocation.setTypeface(getRalnovioApp().getTitleFont());
				tvLocation.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
				tvLocation.setText(getResources().getString(R.string.agenda_location) + ": " + mAgendaItem.getLocation());				
			}
			else {
				TextView tvLocation = (TextView) mView.findViewById(R.id.location);
				tvLocation.setVisibility(View.GONE);
			}
			
			
			// Content is rendered in a WebView created at runtime and added to content_container2.
			// It fills the width and wraps its height, and its transparent background lets the
			// block background show through.
			WebView wv = new WebView(mActivity);
			LinearLayout.LayoutParams itemImageParams = 
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			
			wv.clearView();            
			wv.setLayoutParams(itemImageParams);
			wv.setVerticalScrollBarEnabled(false);
			wv.setHorizontalScrollBarEnabled(false);
			wv.setBackgroundColor(Color.TRANSPARENT);

			
			// The first three characters of the configured color string are dropped, and the rest
			// is written after '#' in a CSS rule that colors every element.
			String htmlcolor = ((RalnovioApplication) mActivity.getApplicationContext()).getColorHtml("regular_text_colorhtml").substring(3);
			
			// Newlines in the content become <br/> so line breaks survive HTML rendering. The
			// viewport meta fixes the scale at 1.
			String html = "<html>" +
							"<head>" +
								"<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/>" +
								"<style type='text/css'>" +
								"html, body {" +
									"margin:0; padding:0;" +
								"}" +
								"* {" +
									"color: #" +htmlcolor+ ";" +
								"}" +
							 "</style></head>"+
							 "<body>" +
								mAgendaItem.getContent().replace("\n", "<br/>") +
							 "</body>" +
							 "</html>";
			
			wv.loadDataWithBaseURL("http://baseurl.baseurl.net",html, "text/html", "utf-8", "");

			ViewGroup parent = (ViewGroup) mView.findViewById(R.id.content_container2);
			parent.addView(wv);
			
			WebViewClient mWebClient = new WebViewClient() {
			    @Override
			    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			        // Any certificate error cancels the load rather than proceeding.
			        handler.cancel();
			    }

	             @Override
	                public boolean shouldOverrideUrlLoading( WebView   view,  String   url){
	                      Uri uri = Uri.parse(url);
	                      Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
	                      startActivity(myIntent);
	                 return true;
	             }
			};
			wv.setWebViewClient(mWebClient);
		}
		
		// styling applied each time the view is returned
		View contentBlock = mView.findViewById(R.id.content_container2);
		contentBlock.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		final View contentWrapper = mView.findViewById(R.id.content_container);
		// Padding values are read from the application object each time, so changes there appear
		// when the cached view is next returned.
		contentWrapper.setPadding(
								getRalnovioApp().getPaddingLeft(),
								getRalnovioApp().getPaddingTop(),
								getRalnovioApp().getPaddingRight(),
								getRalnovioApp().getPaddingBottom()
								);
		
		mView.setBackgroundResource(getResources().getColor(R.color.transparent));
		// take out the fading edge effect
		mView.setFadingEdgeLength(0);
		return mView;
	}

}
