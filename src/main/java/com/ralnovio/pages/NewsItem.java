/*
 * Shows one news item as a page fragment built from the Bundle the news list passes in: title,
 * formatted date, and an HTML body in a WebView with the thumbnail and optional caption floated
 * left. onCreate reads the arguments and formats the date, and onCreateView builds the view once,
 * caching it in mView so later calls reuse it. A share button sends subject, optional URL and
 * content as plain text, and it is hidden when no installed app accepts that intent. Links tapped
 * inside the body open outside the WebView.
 */
package com.ralnovio.pages;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class NewsItem extends RalnovioPage {
    private String mThumbnail;
    private String mTitle;
    private String mContent;
    private String mUrl;    // Will be null for some news items
    private String mCaption;
    private String mSubAppCode;
    private Context mActivity;
    private String mDate;
    private ImageButton mBtnShare;
    private View mView;
    
    @Override
    protected int getLayoutId() {
        return R.layout.newspageritem;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        
        // With no arguments, text fields become empty, the URL null and the timestamp 0.
        mThumbnail =  (getArguments() != null)     ? getArguments().getString("thumbnail") : ""; //$NON-NLS-1$ //$NON-NLS-2$
        mTitle =  (getArguments() != null)         ? getArguments().getString("title")     : ""; //$NON-NLS-1$ //$NON-NLS-2$
        mContent =  (getArguments() != null)       ? getArguments().getString("content")   : ""; //$NON-NLS-1$ //$NON-NLS-2$
        mUrl =  (getArguments() != null)           ? getArguments().getString("url")       : null; //$NON-NLS-1$
        // Used in onCreateView to look up the sub-app whose name goes into the share subject.
        mSubAppCode =  (getArguments() != null)    ? getArguments().getString("subAppCode"): ""; //$NON-NLS-1$ //$NON-NLS-2$
        mCaption =  (getArguments() != null)       ? getArguments().getString("caption")       : ""; //$NON-NLS-1$ //$NON-NLS-2$
        // The timestamp is taken as seconds, so 1000 seconds become 1,000,000 ms for Calendar.
        long timestamp = (getArguments() != null)  ? getArguments().getLong("timestamp")    : 0;  //$NON-NLS-1$
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(1000L*timestamp);
        // Formats day, month and four-digit year in the default time zone and locale.
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy"); //$NON-NLS-1$
        mDate = formatter.format(cal.getTime());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything in this block runs once per fragment instance; a later call reuses mView,
        // which already holds the WebView, so a second WebView is never added.
        if (mView == null) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
                                
        /* Icon for share button */
        mBtnShare = (ImageButton)mView.findViewById(R.id.btnShare);

        /* Define text and add that to share button */
        final Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain"); //$NON-NLS-1$
        String subject = getResources().getString(R.string.news_share_subject);
        // SUB_APP_NAME is replaced before APP_NAME because APP_NAME is part of SUB_APP_NAME; the
        // other order would leave a stray SUB_ prefix in the subject.
        subject = subject.replace("SUB_APP_NAME", getRalnovioApp().getFavoriteByCode(mSubAppCode).getName()); //$NON-NLS-1$
        subject = subject.replace("APP_NAME", getRalnovioApp().getCommonString("app_name")); //$NON-NLS-1$ //$NON-NLS-2$
        subject = subject + " " + mTitle; //$NON-NLS-1$
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Subject and URL are wrapped in paragraphs so that Html.fromHtml keeps them on separate
        // lines from the content.
        String content = "<p>" + subject + "</p>"; //$NON-NLS-1$ //$NON-NLS-2$
        if (mUrl != null) {
            content = content + "<p>" + mUrl + "</p>";	 //$NON-NLS-1$ //$NON-NLS-2$
            
        }
        // Converts the whole message to plain text to match the intent's text/plain type, which
        // removes the content's markup.
        content = Html.fromHtml(content + mContent).toString(); 
        intent.putExtra(Intent.EXTRA_TEXT, content);
        
        // Check whether any app can handle the share intent.
        final PackageManager packageManager = getRalnovioApp().getPackageManager();
        // An empty result means no app accepts a text/plain send, so tapping share could not open
        // anything.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() > 0;
        
        
        if (!isIntentSafe) {
            // Hide the button if there is no app installed for sharing
            mBtnShare.setVisibility(View.GONE);
        } else {
            mBtnShare.setBackgroundDrawable(getRalnovioApp().getDrawable("share")); //$NON-NLS-1$
            mBtnShare.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    String title = getResources().getString(R.string.news_share_chooser_title);
                    // A chooser is built on each tap, so the user picks a target every time
                    // instead of using a saved default.
                    final Intent chooserIntent = Intent.createChooser(intent, title);
                    startActivity(chooserIntent);
                }
            });
        }
                
        final TextView tvTitle = (TextView) mView.findViewById(R.id.title);
        
        tvTitle.setTypeface(getRalnovioApp().getTitleFont());
        tvTitle.setTextColor(getRalnovioApp().getColor("title_color")); //$NON-NLS-1$
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size")); //$NON-NLS-1$
        tvTitle.setText(mTitle);
        
        final TextView tvDate = (TextView) mView.findViewById(R.id.date);
        tvDate.setTypeface(getRalnovioApp().getTitleFont());
        tvDate.setTextColor(getRalnovioApp().getColor("regular_text_color")); //$NON-NLS-1$
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size")); //$NON-NLS-1$
        tvDate.setText(mDate);

        WebView wv = new WebView(mActivity);
        LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        wv.clearView();
        wv.setLayoutParams(itemImageParams);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setBackgroundColor(Color.TRANSPARENT);

        // Only the characters after the first three of the configured value go into the CSS
        // colour, after a '#'.
        String htmlcolor = ((RalnovioApplication) mActivity.getApplicationContext()).getColorHtml("regular_text_colorhtml").substring(3);   //$NON-NLS-1$

        String caption = ""; //$NON-NLS-1$
        // The caption span is added only for a non-empty caption, so no empty grey line appears
        // under the image.
        if (!mCaption.equals("")) { //$NON-NLS-1$
            caption = "<span style='color: #999; margin-bottom: 0.5em'>" + mCaption + "</span>"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // The image and caption share a left-floated div, so the content flows around them; zero
        // margins and padding keep the page flush with the container.
        String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/><style type='text/css'>"  //$NON-NLS-1$
        + "html, body {margin:0; padding:0;} " //$NON-NLS-1$
        + "* {color: #" + htmlcolor + ";}" //$NON-NLS-1$ //$NON-NLS-2$
        + "</style></head><body><div style='float: left;'><img src='"  //$NON-NLS-1$
        + mThumbnail                         
        + "' style='margin:0 0.5em 0.5em 0; max-width: 100%;'/>" + caption + "</div>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + mContent
        + "</body></html>"; //$NON-NLS-1$

        // The base URL gives relative links and images in the content an address to resolve
        // against; the empty last argument is the history URL.
        wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        ViewGroup parent = (ViewGroup) mView.findViewById(R.id.content_container2);
        parent.addView(wv);
        
        WebViewClient mWebClient = new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
                // On an SSL error the load of that resource is cancelled, so it does not appear.
                handler.cancel() ;
            } 

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Some news items have an url that should open in the phones browser
                // when the supplied link is clicked.
                Uri uri = Uri.parse(url);
                // Every navigation from the body is sent to an outside app instead of loading in
                // this WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the link's scheme: the link does nothing.
                }
                // Returning true tells the WebView it must not load the URL itself, even when no
                // app could take it.
                return true;
            }
        };
        wv.setWebViewClient(mWebClient);
    }

	
        /* Set non dynamic properties */
        View backgroundContainer = mView.findViewById(R.id.content_container2);
        // These settings sit outside the cached block, so they are applied again on every
        // onCreateView call.
        backgroundContainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());

        View mainContainer = mView.findViewById(R.id.content_container);
        mainContainer.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
                      getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());

        
        /* Need to manually set the background for the main view */
        mView.setBackgroundResource(getResources().getColor(R.color.transparent));
        // A zero fading edge length removes the fade at the edges of the scrolling view.
        mView.setFadingEdgeLength(0);        
        return mView;
    }
}
