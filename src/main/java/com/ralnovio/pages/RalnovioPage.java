package com.ralnovio.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnovio.RalnovioApplication;

/**
 * Base page that inflates its layout once and hands back the same view whenever the view is
 * recreated.
 */
public abstract class RalnovioPage extends Fragment {

	private View mView;
	private RalnovioApplication mRalnovioApp;

	protected RalnovioApplication getRalnovioApp() {
		return mRalnovioApp;
	}

	protected abstract int getLayoutId();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getRalnovioApp returns null until this has run.
		mRalnovioApp = (RalnovioApplication) getActivity().getApplication();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A reused view is first detached from its old parent, if it still has one, because a view
		// can belong to only one parent. A colour of 0 means no page colour is set.
		if(mView == null) {
			mView = inflater.inflate(getLayoutId(), container, false);
			
			if(mRalnovioApp.getBool("has_page_background_image")) {
				mView.setBackgroundResource(mRalnovioApp.getDrawableImage("page_background"));
			} else if(mRalnovioApp.getColor("page_background_color") != 0) {
				mView.setBackgroundColor(mRalnovioApp.getColor("page_background_color"));
			}
		} else if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		return mView;
	}


}
