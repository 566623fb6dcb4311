/*
 * Fills a list from an HTTP JSON response and keeps the raw response text across state saves, so
 * the list can be rebuilt without a new request. Subclasses supply the adapter, the backing item
 * list and the parsing in addItems. A response for this fragment's request action clears the
 * items, parses the JSON into them and notifies the adapter. onResume chooses between showing the
 * spinner for a request already running, loading data when the list is empty, and showing the
 * list. The spinner overrides swap visibility between the spinner, the list and the empty-message
 * view, and a pull-to-refresh list triggers refreshData.
 */
package com.ralnovio.http;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpAdapterViewFragment<A extends ArrayAdapter<T>, T> extends HttpFragment {

    /**
     * Read only when the list is first configured in onCreateView, so it has to be set before the
     * view is created.
     */
    private boolean headerFooterHack = false;
    private TextView mTvIfEmptyListView;
    private AdapterView mAdapterView;
    private PullToRefreshListView mPullToRefreshView;
    /**
     * Raw body of the last successful response for this request action; it is saved under
     * "strResponse" and parsed again on restore.
     */
    private String mStrResponse;


    protected String getStrResponse() {
        return mStrResponse;
    }

    protected TextView getTvIfEmptyView() {
        return mTvIfEmptyListView;
    }

    protected AdapterView getAdapterView() {
        return mAdapterView;
    }

    /**
     * Rebuilds the items from the saved response text. A malformed saved string is only logged and
     * leaves the items unchanged.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mStrResponse = savedInstanceState.getString("strResponse");
            if (mStrResponse != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(mStrResponse);

                    getItems();

                    if (jsonResponse != null) {
                        addItems(jsonResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When enabled, an empty header and footer view are added to the list when its view is created.
     */
    public void setHeaderFooterHack(boolean enabled) {
        this.headerFooterHack = enabled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a received response is stored, so a fragment that never got data restores with
        // nothing and loads again in onResume.
        if (mStrResponse != null) {
            outState.putString("strResponse", mStrResponse);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A positive page id means requests are tracked per page, and zero means they are tracked
        // by request action. For example, page id 5 with a request running for page 5 shows the
        // spinner instead of starting a second request. A negative page id matches neither test
        // and falls through to the item check.
        int pageId = getPageId();

        if ((pageId > 0 && HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), pageId)) ||
                (pageId == 0 && HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction()))) {
            startSpinner();
        } else if (getItems().size() == 0) {
            loadData();

        } else {
            removeSpinner();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Repeats the restore from onCreate only when onCreate left mStrResponse empty, so the
        // items are not added twice.
        if (savedInstanceState != null && mStrResponse == null) {
            mStrResponse = savedInstanceState.getString("strResponse");
            if (mStrResponse != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(mStrResponse);

                    getItems();

                    if (jsonResponse != null) {
                        addItems(jsonResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // A null message view marks the first creation; HttpFragment reuses its view, so this
        // lookup and the list setup run once per fragment instance.
        if (mTvIfEmptyListView == null) {
            mTvIfEmptyListView = (TextView) v.findViewById(R.id.empty_list_view_message);
            mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor("regular_text_color"));

            View theAdapterView = v.findViewById(R.id.mlist);
            // The list id can point to a pull-to-refresh wrapper. The ListView inside it then
            // receives the adapter, and a pull runs refreshData, which only requests when nothing
            // is already running.
            if (theAdapterView instanceof PullToRefreshListView) {
                mPullToRefreshView = (PullToRefreshListView) theAdapterView;
                mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        refreshData();
                    }
                });
                mAdapterView = mPullToRefreshView.getRefreshableView();
            } else {
                mAdapterView = (AdapterView) v.findViewById(R.id.mlist);
            }


            // The padding branch runs after the divider branch and replaces its divider with a
            // transparent one whose height is the app's between-item padding.
            if (mAdapterView instanceof ListView) {
                if (getRalnovioApp().getBool("has_list_divider")) {
                    ((ListView) mAdapterView).setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
                    ((ListView) mAdapterView).setHeaderDividersEnabled(false);
                } else {
                    ((ListView) mAdapterView).setDividerHeight(0);
                }
                if (getRalnovioApp().getBool("has_tabcontent_padding")) {
                    ((ListView) mAdapterView).setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
                    ((ListView) mAdapterView).setDivider(getResources().getDrawable(android.R.color.transparent));
                    ((ListView) mAdapterView).setDividerHeight(getRalnovioApp().getPaddingBetween());
                    ((ListView) mAdapterView).setHeaderDividersEnabled(false);
                    ((ListView) mAdapterView).setFooterDividersEnabled(false);
                    ((ListView) mAdapterView).setFadingEdgeLength(0);
                    ((ListView) mAdapterView).setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
                }

                // These views are added before setAdapter below, which older ListView versions
                // require for header and footer views.
                if (headerFooterHack) {
                    ((ListView) mAdapterView).addHeaderView(new View(getActivity()));
                    ((ListView) mAdapterView).addFooterView(new View(getActivity()));
                }

            }
            mAdapterView.setAdapter(getAdapter());


        }

        v.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        return v;
    }

    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent startingIntent) {
        // Responses for other request actions are ignored entirely, including the superclass
        // spinner handling.
        if (requestAction.equals(getRequestAction())) {
            if (mPullToRefreshView != null) {
                mPullToRefreshView.onRefreshComplete();
            }
            mStrResponse = strResponse;

            // Clearing first makes each response replace the list rather than append to it.
            getItems().clear();

            if (jsonResponse != null) {
                addItems(jsonResponse);
            }
            getAdapter().notifyDataSetChanged();
            // Called last; it removes the spinner, which here also shows the list and the
            // empty-message view.
            super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, startingIntent);
        }
    }

    @Override
    public void onHttpResponseError(String requestAction,
                                    int statusCode, String strResponse, JSONObject jsonResponse,
                                    Intent startingIntent) {
        if (requestAction.equals(getRequestAction())) {
            if (mPullToRefreshView != null) {
                mPullToRefreshView.onRefreshComplete();
            }
            super.onHttpResponseError(requestAction, statusCode, strResponse,
                    jsonResponse, startingIntent);
        }
    }

    /**
     * Hides both the empty message and the list while loading. HttpFragment's version always
     * returns true.
     */
    @Override
    protected boolean startSpinner() {
        boolean result = false;
        if (super.startSpinner()) {
            mTvIfEmptyListView.setVisibility(View.GONE);
            mAdapterView.setVisibility(View.GONE);
            getSpinner().setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    @Override
    protected boolean removeSpinner() {
        boolean result = false;
        if (super.removeSpinner()) {
            getSpinner().setVisibility(View.GONE);
            mTvIfEmptyListView.setVisibility(View.VISIBLE);
            // From here on, the adapter view itself shows the message instead of the list whenever
            // the adapter has no items.
            mAdapterView.setEmptyView(mTvIfEmptyListView);
            mAdapterView.setVisibility(View.VISIBLE);

            result = true;
        }
        return result;
    }

    /**
     * Appends entries parsed from a response to getItems(); callers clear the list first when
     * replacing it.
     */
    protected abstract void addItems(JSONObject jsonResponse);

    protected abstract A getAdapter();

    /**
     * Expected to be the list that the adapter from getAdapter displays, since responses change it
     * and then only notify the adapter.
     */
    protected abstract ArrayList<T> getItems();

}
