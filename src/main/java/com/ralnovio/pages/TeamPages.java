/*
 * Static helpers that style and fill the header and text views of the shared team text layout,
 * using the app's theme colours and drawable.
 */
package com.ralnovio.pages;

import android.view.View;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

/**
 * The header and texts of team_text_page, shared by TeamTraining and TeamCompetition.
 */
class TeamPages {

	static void setHeader(RalnovioApplication app, View root, String title) {
		TextView tvHeader = (TextView) root.findViewById(R.id.tvHeader);
		tvHeader.setBackgroundDrawable(app.getDrawable("team_list_header_bg"));
		tvHeader.setTextColor(app.getColor("team_list_header_text"));
		tvHeader.setText(title);
	}

	/** An empty or null text hides its view. */
	static void setText(RalnovioApplication app, View root, int id, CharSequence text) {
		TextView tv = (TextView) root.findViewById(id);
		tv.setTextColor(app.getColor("regular_text_color"));
		tv.setText(text);
		// Visibility is set on every call, so a view hidden for empty text appears again when it
		// is later given text; null or "" gives GONE.
		tv.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
