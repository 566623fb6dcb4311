/*
 * Hosts a sub-app as tabs. readDefinition turns the stored definition into rows, the TabHost gets
 * one empty tab per row, and showTab swaps the real page fragments into the tab content on each
 * tab change. Pages open further fragments on top through showOnTop and the back stack.
 * mShownFragments mirrors those levels so back presses and request answers reach the right
 * fragment. Request answers from HttpActivity go to the page that asked and to the sub-page, and
 * push intents and the messages badge are handled alongside.
 */
package com.ralnovio;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestService;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.pages.Message;
import com.ralnovio.pages.MessageCategories;

import fresh.mavie.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sub-app screen: a tab a page of the stored sub-app definition (Constants.data), each tab's
 * page fragment in android.R.id.tabcontent under the header with logo, back button and messages
 * badge. Pages open their details on top of their tab through the back stack.
 */
public class Main extends HttpActivity implements FragmentManager.OnBackStackChangedListener {

	private RalnovioApplication mRalnovioApp;
	private String mSubAppCode;
	private TabHost mTabHost;
	/**
	 * Tag of the page fragment now attached. It is saved across recreation so the restored
	 * fragment can be found again.
	 */
	private String mCurrentTabTag;
	/**
	 * A fragment a page sets through setSubTabFragment that also gets request answers. It is
	 * cleared on every tab change.
	 */
	private Fragment mSubTabFragment;
	/** The fragments shown in the current tab: its own at the bottom, one more a back stack level. */
	private final ArrayList<Fragment> mShownFragments = new ArrayList<Fragment>();
	/**
	 * Each row is { "page"+pageid, page type, title, pageid as text }; for example page id 7 gives
	 * { "page7", type, title, "7" }.
	 */
	private final ArrayList<String[]> mPages = new ArrayList<String[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRalnovioApp = (RalnovioApplication) getApplication();
		// The code stored by the last sub-app login, or "NoCode" when none is stored.
		mSubAppCode = getSharedPreferences(Constants.PREFS, MODE_PRIVATE).getString("code", "NoCode");
		// Must run before setContentView and applyLook, since it sets the style and colours those
		// read, and before the tabs are built from mPages.
		readDefinition();
		setContentView(R.layout.main);
		applyLook();
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		findViewById(R.id.backcontainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.tv_messages_badge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageCategories();
			}
		});

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		// The TabHost only draws the tab bar: each tab's content is an invisible placeholder, and
		// the pages live as fragments in tabcontent.
		TabHost.TabContentFactory emptyContent = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View v = new View(Main.this);
				v.setVisibility(View.GONE);
				return v;
			}
		};
		for (String[] page : mPages) {
			mTabHost.addTab(mTabHost.newTabSpec(page[0]).setIndicator(page[2]).setContent(emptyContent));
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});
		// After recreation the fragment manager restores the fragments itself, so only the current
		// tag and the bottom level of mShownFragments are put back here.
		if (savedInstanceState != null) {
			mCurrentTabTag = savedInstanceState.getString("currentTab");
			mShownFragments.add(getSupportFragmentManager().findFragmentByTag(mCurrentTabTag));
		} else if (!mPages.isEmpty()) {
			// An empty definition leaves no tab page shown and mShownFragments empty.
			showTab(mPages.get(0)[0]);
		}
		colorTabTitles();

		if (RalnovioGCMIntentService.getRegistrationId(this).equals("")) {
			GCMRegistrar.register(this, getString(R.string.gcm_sender_id));
		}
		// A push intent that started this screen opens its message once the first tab page is
		// shown.
		openMessage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openMessage(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentTab", mCurrentTabTag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateMessagesBadge();
	}

	@Override
	protected void onGcmMessage(Intent intent) {
		super.onGcmMessage(intent);
		updateMessagesBadge();
	}

	/**
	 * Reads the pages of the stored definition (tag, page class, title) and applies its style and
	 * colours.
	 */
	private void readDefinition() {
		try {
			// A read or parse failure leaves mPages with the rows read so far, possibly none, and
			// the screen shows that many tabs.
			JSONObject definition = new JSONObject(new String(HttpRequestService.readAll(openFileInput(Constants.data)), "UTF-8"));
			mRalnovioApp.setStyle(definition.optString("style"));
			if (definition.has("colors")) {
				mRalnovioApp.setCustomColors(definition.getJSONObject("colors"));
			}
			JSONArray pages = definition.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) {
				JSONObject page = pages.getJSONObject(i);
				// A missing pageid or type throws and ends the loop there; a missing title becomes
				// an empty string.
				mPages.add(new String[] { "page" + page.getInt("pageid"), page.getString("type"),
						page.optString("title"), String.valueOf(page.getInt("pageid")) });
			}
		} catch (IOException e) {
			Log.e("Main", "no sub-app definition: " + e);
		} catch (JSONException e) {
			Log.e("Main", "bad sub-app definition: " + e);
		}
	}

	private int dip(int value) {
		// Converts density-independent pixels to pixels, truncating; for example 8 on a screen of
		// density 1.5 gives 12.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Padding, the content block background and the header of the current style.
	 */
	private void applyLook() {
		int padding = dip(mRalnovioApp.getInt("tabcontent_padding"));
		// The same padding on all four sides, plus a separate gap between blocks, is stored on the
		// application.
		mRalnovioApp.setPadding(padding, padding, padding, padding, dip(mRalnovioApp.getInt("tabcontent_padding_between")));
		GradientDrawable contentBlock = new GradientDrawable();
		contentBlock.setColor(mRalnovioApp.getColor("content_block_background"));
		contentBlock.setCornerRadius(dip(mRalnovioApp.getInt("content_block_corner_radius")));
		mRalnovioApp.setContentBlockBackground(contentBlock);

		styleHeader(mRalnovioApp, mSubAppCode);
		findViewById(R.id.backcontainer).setVisibility(View.GONE);
	}

	private void colorTabTitles() {
		for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
			TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			if (title != null) {
				// Only the selected tab gets the selected colour, so this must run again after the
				// current tab changes.
				title.setTextColor(mRalnovioApp.getColor(i == mTabHost.getCurrentTab() ? "tab_title_selected" : "tab_title"));
			}
		}
	}

	/**
	 * Shows the tab's page, creating it the first time; the page left is detached and attached again
	 * when its tab is shown, which runs its onCreateView and onResume. What was opened on top of
	 * the previous tab is closed.
	 */
	private void showTab(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		// Leaving a tab drops everything opened on top of it, so the new tab starts at its own
		// page.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment current = mCurrentTabTag == null ? null : fm.findFragmentByTag(mCurrentTabTag);
		if (current != null) {
			// Detach keeps the fragment and its state in the manager but destroys its view, so
			// findFragmentByTag finds it again on return.
			transaction.detach(current);
		}
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			for (String[] page : mPages) {
				if (page[0].equals(tag)) {
					Bundle args = new Bundle();
					args.putString("code", mSubAppCode);
					args.putInt("pageid", Integer.parseInt(page[3]));
					args.putString("fragmentTag", tag);
					// The page class is the definition's type, looked up in com.ralnovio.pages.
					// The fragment gets the sub-app code, its page id and its own tag as
					// arguments.
					fragment = Fragment.instantiate(this, "com.ralnovio.pages." + page[1], args);
					transaction.add(android.R.id.tabcontent, fragment, tag);
				}
			}
		} else {
			transaction.attach(fragment);
		}
		transaction.commit();
		// Runs the transaction now so the fragment is attached before mShownFragments records it
		// and answers are routed to it.
		fm.executePendingTransactions();
		mCurrentTabTag = tag;
		mSubTabFragment = null;
		mShownFragments.clear();
		mShownFragments.add(fragment);
		findViewById(R.id.backcontainer).setVisibility(View.GONE);
		if (mTabHost != null) {
			colorTabTitles();
		}
	}

	/**
	 * Keeps the list of shown fragments in step with the back stack: a new level is the fragment
	 * added last to the tab content.
	 */
	@Override
	public void onBackStackChanged() {
		FragmentManager fm = getSupportFragmentManager();
		int levels = fm.getBackStackEntryCount();
		// Example: with 2 back stack entries the list holds 3 fragments; after one pop there is 1
		// entry, and the last fragment is removed, leaving the tab page and one level above it.
		while (mShownFragments.size() > levels + 1) {
			mShownFragments.remove(mShownFragments.size() - 1);
		}
		if (mShownFragments.size() < levels + 1) {
			mShownFragments.add(fm.findFragmentById(android.R.id.tabcontent));
		}
		findViewById(R.id.backcontainer).setVisibility(levels == 0 ? View.GONE : View.VISIBLE);
	}

	public void setBackButton() {
		findViewById(R.id.backcontainer).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			return;
		}
		// Popped synchronously, so onBackStackChanged has already trimmed mShownFragments and the
		// fragment read next is the one now on top.
		fm.popBackStackImmediate();
		Fragment shown = mShownFragments.get(mShownFragments.size() - 1);
		try {
			// Found by reflection, so any public no-argument onFragmentResumeFromBackStack on the
			// shown fragment is called without a shared interface.
			Method resume = shown.getClass().getMethod("onFragmentResumeFromBackStack");
			resume.invoke(shown);
		} catch (NoSuchMethodException e) {
			// this fragment has nothing to do when it is shown again
		} catch (Exception e) {
			Log.e("Main", "onFragmentResumeFromBackStack: " + e);
		}
		updateMessagesBadge();
	}

	public void setSubTabFragment(Fragment fragment) {
		mSubTabFragment = fragment;
	}

	/**
	 * The current tab's own page fragment.
	 */
	public Fragment getLastTabFragment() {
		// Index 0 holds the tab's own page, since showTab and the restore path in onCreate put it
		// first.
		return mShownFragments.isEmpty() ? null : mShownFragments.get(0);
	}

	/**
	 * Shows the sub-app's unread messages (its messages count less the ones read) on the badge.
	 */
	private void updateMessagesBadge() {
		TextView badge = (TextView) findViewById(R.id.tv_messages_badge);
		FavoritesItem favorite = mRalnovioApp.getFavoriteByCode(mSubAppCode);
		// Example: 10 messages with 3 ids read shows 7. A sub-app not among the favourites shows
		// 0, and a negative difference is clamped to 0.
		int unread = favorite == null ? 0 : favorite.getNumMessages() - mRalnovioApp.readMessageIdsRead(mSubAppCode).size();
		badge.setText(String.valueOf(Math.max(unread, 0)));
		mRalnovioApp.styleMessagesBadge(badge);
	}

	private void showMessageCategories() {
		Bundle args = new Bundle();
		args.putString("code", mSubAppCode);
		args.putString("fragmentTag", "messagecategories");
		showOnTop(Fragment.instantiate(this, MessageCategories.class.getName(), args), "messagecategories");
	}

	/**
	 * Opens the message of a push notification's intent, from the sub-app that sent it.
	 */
	private void openMessage(Intent intent) {
		// Needs a shown tab page for showOnTop to hide. The id extra is removed afterwards so the
		// same intent isn't handled twice.
		if (intent.hasExtra(RalnovioGCMIntentService.GCM_MESSAGE_ID) && getLastTabFragment() != null) {
			Bundle args = new Bundle();
			// The code comes from the intent, so it can differ from the sub-app this screen shows.
			args.putString("code", intent.getStringExtra("subappCode"));
			args.putString("fragmentTag", "message");
			args.putInt("messageId", intent.getIntExtra(RalnovioGCMIntentService.GCM_MESSAGE_ID, 0));
			args.putString("messageTitle", intent.getStringExtra(RalnovioGCMIntentService.GCM_MESSAGE_TITLE));
			showOnTop(Fragment.instantiate(this, Message.class.getName(), args), "message");
			intent.removeExtra(RalnovioGCMIntentService.GCM_MESSAGE_ID);
		}
	}

	private void showOnTop(Fragment fragment, String tag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The current top is hidden rather than removed, so popping the back stack shows it again
		// with its view intact.
		transaction.hide(mShownFragments.get(mShownFragments.size() - 1));
		transaction.add(android.R.id.tabcontent, fragment, tag);
		transaction.addToBackStack(null);
		transaction.commit();
		// commit is asynchronous. The back button shows at once, and onBackStackChanged adds the
		// new level when the transaction runs.
		setBackButton();
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		for (HttpResponseHandler handler : getResponseHandlers(addIntent)) {
			handler.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, addIntent);
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		for (HttpResponseHandler handler : getResponseHandlers(addIntent)) {
			handler.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, addIntent);
		}
	}

	/**
	 * The tab page that asked (by the answer's page id), else the current tab's page, and the
	 * sub-page. A page whose tab isn't shown is detached and has no view: it loads again when it is
	 * attached.
	 */
	private ArrayList<HttpResponseHandler> getResponseHandlers(Intent answer) {
		ArrayList<HttpResponseHandler> handlers = new ArrayList<HttpResponseHandler>();
		// Answers carry the request's extras, so the page id picks the page fragment by its tag
		// "page"+id. An id with no such fragment falls back to the current tab's page.
		Fragment page = getSupportFragmentManager().findFragmentByTag("page" + answer.getIntExtra(HttpRequestServiceHelper.EXTRA_PAGEID, 0));
		if (page == null) {
			page = getLastTabFragment();
		}
		if (page instanceof HttpResponseHandler && !page.isDetached()) {
			handlers.add((HttpResponseHandler) page);
		}
		// The sub-page is skipped when it is the same fragment, so no handler gets an answer
		// twice.
		if (mSubTabFragment instanceof HttpResponseHandler && mSubTabFragment != page) {
			handlers.add((HttpResponseHandler) mSubTabFragment);
		}
		return handlers;
	}
}
