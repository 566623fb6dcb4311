/*
 * Adds live name suggestions to the code screen. Each non-blank edit of the input asks the request
 * service for suggestions. The answer is parsed into SuggestionItems, stored on the application
 * and copied in order into a simple list. Picking a row logs into that item's code through
 * Search.loginto. Answers to other actions fall through to Search's handling.
 */
package com.ralnovio;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.slidingmenu.SuggestionItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The code screen that also takes a name: the portal suggests the sub-apps whose name holds the
 * text, and the one picked is logged into.
 */
public class ExtendedSearch extends Search {

	/**
	 * Holds only the names. The codes stay in the application's suggestion list and are looked up
	 * by the same position, which matches because showSuggestions rebuilds the adapter from that
	 * list in order.
	 */
	private ArrayAdapter<String> mSuggestionsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSuggestionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView suggestions = (ListView) findViewById(R.id.suggestions);
		suggestions.setAdapter(mSuggestionsAdapter);
		suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				loginto(mRalnovioApp.getSuggestions().get(position).getCode());
			}
		});
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank or whitespace-only text sends no request, so the previous list stays
				// shown.
				if (s.toString().trim().length() > 0) {
					HttpRequestServiceHelper.getSuggestions(mRalnovioApp, s.toString().trim());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Fills the list from the suggestions already stored on the application, so a recreated
		// screen shows the last results before any new request.
		showSuggestions();
	}

	private void showSuggestions() {
		mSuggestionsAdapter.clear();
		for (SuggestionItem item : mRalnovioApp.getSuggestions()) {
			mSuggestionsAdapter.add(item.getName());
		}
		mSuggestionsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		if (requestAction.equals("ACTION_GET_SUGGESTIONS")) {
			ArrayList<SuggestionItem> items = new ArrayList<SuggestionItem>();
			JSONArray suggestions = jsonResponse == null ? null : jsonResponse.optJSONArray("suggestions");
			// A missing response or a missing "suggestions" array gives an empty list, which
			// clears the shown suggestions.
			for (int i = 0; suggestions != null && i < suggestions.length(); i++) {
				JSONObject suggestion = suggestions.optJSONObject(i);
				items.add(new SuggestionItem(suggestion.optString("code"), suggestion.optString("name")));
			}
			mRalnovioApp.setSuggestions(items);
			showSuggestions();
		} else {
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, addIntent);
		}
	}
}
