/*
 * Shows one competition as a header with its title and a body listing every field of the
 * competition's JSON object except "name", one "key: value" a line. The view is built once; later
 * calls detach the kept view from its old parent so it can be returned again.
 */
package com.ralnovio.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fresh.mavie.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A competition tab of TeamOverview (named there, never added): the competition's name
 * ("title") as header and the other fields of its object ("json") as "key: value" lines.
 */
public class TeamCompetition extends RalnovioPage {

	private ViewGroup mRootView;

	@Override
	protected int getLayoutId() {
		return R.layout.team_text_page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mRootView == null) {
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			TeamPages.setHeader(getRalnovioApp(), mRootView, getArguments().getString("title"));
			// The sub-header is given null, so TeamPages hides it.
			TeamPages.setText(getRalnovioApp(), mRootView, R.id.tvSubHeader, null);

			StringBuilder sb = new StringBuilder();
			try {
				JSONObject json = new JSONObject(getArguments().getString("json"));
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (!key.equals("name")) {
						// A newline goes only between entries, so
						// {"name":"Cup","round":2,"venue":"Home"} becomes "round: 2" and "venue:
						// Home" on two lines, in whatever order json.keys() yields.
						sb.append(sb.length() > 0 ? "\n" : "").append(key).append(": ").append(json.get(key));
					}
				}
			} catch (JSONException e) {
				// Malformed json leaves the body empty, and setText then hides it.
				e.printStackTrace();
			}
			TeamPages.setText(getRalnovioApp(), mRootView, R.id.tvContent, sb.toString());
		}
		else if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}
}
