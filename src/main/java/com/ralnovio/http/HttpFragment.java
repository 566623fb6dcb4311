/*
 * Base page fragment that starts HTTP requests through HttpRequestServiceHelper and receives their
 * results through the HttpResponseHandler callbacks, showing a rotating loader image while
 * loading. The sub-app code, page id and fragment tag come from the arguments on first creation
 * and from saved state afterwards. The page id and the request action key each request. The
 * inflated view is kept and returned again on later view creations. A failure with status code
 * zero is reported as no connection, and any other failure as the subclass's error message.
 */
package com.ralnovio.http;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.pages.RalnovioPage;

import fresh.mavie.R;

import org.json.JSONObject;

public abstract class HttpFragment extends RalnovioPage implements
		HttpResponseHandler {

	/**
	 * Also marks that the identifying fields were loaded; onSaveInstanceState writes the three of
	 * them only when this is set.
	 */
	private String mSubAppCode;
	/**
	 * When false, loadData, onPause and the response callbacks skip the spinner, and onCreateView
	 * never looks it up, so getSpinner returns null.
	 */
	private boolean mHasSpinner = true;
	/**
	 * Inflated once and returned again by every later onCreateView.
	 */
	private View mView;
	private int mPageid;
	private ImageView mSpinnerView;
	private String fragmentTag;
	
	
	@SuppressWarnings("unused")
	public void setHasSpinner(boolean hasSpinner){
		mHasSpinner = hasSpinner;
	}
	
	public int getPageId(){
		return mPageid;
	}
	
	public void setPageId(int pageid){
		mPageid = pageid;
	}
	
	protected String getSubAppCode(){
		return mSubAppCode;
	}
	
	protected String getFragmentTag() {
		return fragmentTag;
	}

	protected abstract String getRequestAction();
	protected abstract int getErrorMessageId();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mSubAppCode = savedInstanceState.getString("subAppCode");	
			mPageid = savedInstanceState.getInt("pageId");
			fragmentTag = savedInstanceState.getString("fragmentTag");
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    if(mSubAppCode!=null){
	    	outState.putString("subAppCode",mSubAppCode);
	    	outState.putInt("pageId",mPageid);
	    	outState.putString("fragmentTag",fragmentTag);
	    }
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		if(mHasSpinner)
			removeSpinner();		
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.i("HttpFragment","onCreateView");
		
		//Without a saved state, read the fragment arguments
		if(savedInstanceState == null){
					
			Bundle args = getArguments();
			
			// Reset so that missing arguments mean requests tracked by action; the "NoCode" and
			// empty-tag defaults keep both values non-null for requests.
			mPageid = 0;
			
			if (args != null) {
				mSubAppCode = args.getString("code");
				mPageid = args.getInt("pageid");
				fragmentTag = args.getString("fragmentTag");
			}
			if (mSubAppCode == null){
				mSubAppCode = "NoCode";
			}
			if (fragmentTag == null){
				fragmentTag = "";
			}
			
		}else if (mSubAppCode == null){				
				mSubAppCode = savedInstanceState.getString("subAppCode");
				mPageid = savedInstanceState.getInt("pageId");
				fragmentTag = savedInstanceState.getString("fragmentTag");
		}
		
		//The view is created once and reused afterwards
		if (mView == null) {
			Log.i("HttpFragment","mView == null");
			mView = super.onCreateView(inflater, container, savedInstanceState);
			if(mHasSpinner){
				findAndSetSpinner(mView);
				getSpinner().setImageResource( getRalnovioApp().getDrawableImage("loader"));
			}			
			
		//Detach the reused view from its previous parent
		}else{
			Log.i("HttpFragment","mView != null");
			// A reused view can still be attached to the previous container, and Android refuses
			// to add a child that already has a parent, so it is detached first.
			if (mView.getParent() != null) {
				((ViewGroup)mView.getParent()).removeView(mView);
			}
		}
				
		return mView;
	}
	
	/**
	 * Shows the spinner and requests without checking for a running request; refreshData makes
	 * that check first.
	 */
	protected void loadData() {
        if(mHasSpinner)
		    startSpinner();
        performHttpRequest();
    }

    protected void performHttpRequest() {
        HttpRequestServiceHelper.getByRequestAction(getRalnovioApp(), mSubAppCode, mPageid, getRequestAction());
    }

    /**
     * Uses the same keying as the list fragment's onResume. With a negative page id both tests
     * fail, so a request is always made.
     */
    public void refreshData() {
        int pageId = getPageId();
        if (!(pageId > 0 && HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), pageId))
                && !(pageId == 0 && HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction()))) {
            performHttpRequest();
        }
    }

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent startingIntent) {	
		if(mHasSpinner)
			removeSpinner();		
	}
	@Override
	public void onHttpResponseError(String requestAction,
			int statusCode,String strResponse,JSONObject jsonResponse,
			Intent startingIntent){
		// Status code zero is treated as no response received at all.
		if(statusCode == 0){
			Toast.makeText(getActivity(), getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
		}else{
			showError();
		}
		if(mHasSpinner)
			removeSpinner();
	}
	
	protected ImageView findAndSetSpinner(View layoutView){
		mSpinnerView = (ImageView)layoutView.findViewById(R.id.empty_list_view_spinner);
		return mSpinnerView;
	}
	
	protected ImageView getSpinner(){
		return mSpinnerView;
	}
	
	/**
	 * Turns the image a full circle around its center every 1200 ms, at constant speed and without
	 * end. It needs the spinner found in onCreateView, which happens only when mHasSpinner was
	 * true then.
	 */
	protected boolean startSpinner(){
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1200);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatMode(RotateAnimation.RESTART);
        rotation.setRepeatCount(RotateAnimation.INFINITE);
        // removeSpinner clears the image, so each start sets it again.
        mSpinnerView.setImageResource(getRalnovioApp().getDrawableImage("loader"));
        mSpinnerView.startAnimation(rotation);
        mSpinnerView.setVisibility(View.VISIBLE);
        return true;
	}
        
	/**
	 * Clears the animation and both drawables, which is why startSpinner sets the image again.
	 */
	protected boolean removeSpinner(){
        mSpinnerView.clearAnimation();
        mSpinnerView.setVisibility(View.GONE);
		mSpinnerView.setBackgroundDrawable(null);
        mSpinnerView.setImageDrawable(null);
        return true;
	}
	
    public void showError(){
        Toast.makeText(getActivity(), getString(getErrorMessageId()), Toast.LENGTH_SHORT).show();
    }

}
