/*
 * Shows one training session in the shared team text layout: the title as header, the training
 * type as sub-header and the HTML content as body. The view is built once and detached from a
 * previous parent when it is returned again.
 */
package com.ralnovio.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fresh.mavie.R;

/**
 * A training tab of TeamOverview (named there, never added): the "title" as header, the
 * "trainingType" above the "trainingContent" (HTML); an empty one is hidden.
 */
public class TeamTraining extends RalnovioPage {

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
			TeamPages.setText(getRalnovioApp(), mRootView, R.id.tvSubHeader, getArguments().getString("trainingType"));
			String content = getArguments().getString("trainingContent");
			// A missing content stays null instead of going through Html.fromHtml, so setText
			// hides the body.
			TeamPages.setText(getRalnovioApp(), mRootView, R.id.tvContent, content == null ? null : Html.fromHtml(content));
		}
		else if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}
}
