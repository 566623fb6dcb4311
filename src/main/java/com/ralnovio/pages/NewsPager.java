/*
 * Displays a list of news items as swipeable pages in an Activity, starting at the page for a
 * given position. onCreate reads the items list and start index from the launching intent,
 * attaches a NewsAdapter to the ViewPager, and styles the header, background, back button and logo
 * from application settings. The adapter builds each page on demand as an inflated layout holding
 * a WebView of thumbnail, title and content, and removes it when the pager discards it. Back
 * finishes the activity.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.Constants;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.models.NewsItem;

import fresh.mavie.R;

import java.util.ArrayList;

public class NewsPager extends Activity {

    private Context                 context;
    private ArrayList<NewsItem>        items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newspager);
        
        // The supplied data is an array of NewsItems
        Bundle extras = getIntent().getExtras();
        int start = 0;
        if (extras != null) {
           // The items value is cast without a check, so the launcher must put an ArrayList of
           // model NewsItem under "items"; "position" gives the first page and is 0 when absent.
           items = (ArrayList<NewsItem>) extras.get("items"); //$NON-NLS-1$
           start = extras.getInt("position");
        } else {
            items = new ArrayList<NewsItem>();
        }
        
        ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
        vp.setAdapter(new NewsAdapter(this));
        // The adapter is set before the current item, because the pager needs a page count to go
        // to position start.
        vp.setCurrentItem(start);
        
        //Background
        ((LinearLayout) findViewById(R.id.header_background)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("header_background")); //$NON-NLS-1$
        // A flag chooses between a flat background colour and a background image for the content
        // area.
        if (!((RalnovioApplication) getApplicationContext()).getBool("has_background_image")) { //$NON-NLS-1$
            ((LinearLayout) findViewById(R.id.content_container)).setBackgroundColor(((RalnovioApplication) getApplicationContext()).getColor("background_color")); //$NON-NLS-1$
        } else {
            ((LinearLayout) findViewById(R.id.content_container)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("background")); //$NON-NLS-1$
        }
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("back")); //$NON-NLS-1$
        
        RelativeLayout backcontainer = (RelativeLayout) findViewById(R.id.backcontainer);
        // The whole back container takes the tap, not only the arrow image.
        backcontainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
                
        context = this;
        // Hide the settings
        ((ImageView) findViewById(R.id.settings)).setVisibility(View.GONE);
        // The stored code selects the logo; with nothing stored the string "NoCode" is passed
        // instead.
        String code = getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getString("code", "NoCode");    //$NON-NLS-1$ //$NON-NLS-2$
            
            Bitmap bmLogo = ((RalnovioApplication) getApplicationContext()).getLogo(context, code);
            ImageView logo = (ImageView)findViewById(R.id.logo);
            // A null bitmap means no logo for that code, so the standard logo resource is used.
            if (bmLogo != null) { 
                logo.setImageBitmap(bmLogo); 
            } else { 
                logo.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("standard_logo")); //$NON-NLS-1$
                
            }
        if (((RalnovioApplication) getApplicationContext()).getBool("double_logo_bottom_padding")) { //$NON-NLS-1$
            // Converts dp to pixels with 0.5 added so the cast rounds: at density 1.5, 5 dp gives
            // 8 px and 70 dp gives 105 px.
            int paddingBottom = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
            int paddingLeftRight = (int) (70 * getResources().getDisplayMetrics().density + 0.5);
            ((ImageView) findViewById(R.id.logo)).setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBottom);
        }
    }

    /**
     * Builds pages on demand from items; the LinearLayout of each page is also the key the pager
     * uses to match and remove that page.
     */
    private class NewsAdapter extends PagerAdapter {
            Context     context; 
            LayoutInflater mInflater;
            
            public NewsAdapter(Context context) {
                this.context = context;
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            
            /**
             * Inflates a page layout without a parent, adds a WebView showing the item's
             * thumbnail, title and content, and adds the page to the pager before returning it as
             * the page's key.
             */
            @Override
            public Object instantiateItem(View collection, int position) {
                LayoutInflater inflater = (LayoutInflater) collection.getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.newspageritem, null);
                WebView wv = new WebView(context);

                LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                wv.clearView();
                wv.setLayoutParams(itemImageParams);
                wv.setVerticalScrollBarEnabled(false);
                wv.setHorizontalScrollBarEnabled(false);
                WebSettings settings = wv.getSettings();
                // JavaScript is turned on here, so scripts in item content run inside the page.
                settings.setJavaScriptEnabled(true);
                wv.setBackgroundColor(Color.TRANSPARENT);

                // Only the characters after the first three of the configured value go into the
                // CSS colour, after a '#'.
                String htmlcolor = ((RalnovioApplication) context.getApplicationContext()).getColorHtml("regular_text_colorhtml").substring(3);   //$NON-NLS-1$

                // The thumbnail is floated left at 30% of the page width, and the title is a 20px
                // paragraph ahead of the content.
                String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/><style type='text/css'>" //$NON-NLS-1$
                        + "* {color: #" + htmlcolor + ";}"  //$NON-NLS-1$
                        + "</style></head><body><img src='" + items.get(position).getThumbnail() + "' align='left' style='width: 30%; padding-right: 5px; padding-bottom: 5px;'/>" //$NON-NLS-1$                     
                        + "<p style=\"font-size: 20px;\">" + items.get(position).getTitle() + "</p>" + items.get(position).getContent()                                                                              
                        + "</body></html>"; //$NON-NLS-1$
                // The base URL gives relative links and images in the content an address to
                // resolve against.
                wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                
                view.addView(wv);
                ((ViewPager) collection).addView(view, 0);
                
                WebViewClient mWebClient = new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // On an SSL error the load of that resource is cancelled, so it does not
                        // appear.
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Some news items have an url that should open in
                        // the phones browser
                        // when the supplied link is clicked.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Every link tap goes to an outside app; returning true keeps the WebView
                        // on the item's page.
                        startActivity(intent);
                        return true;
                    }
                };
                wv.setWebViewClient(mWebClient);

                return view;
            }
         
            @Override
            public int getCount() {
                // With no intent extras the list is empty, so the pager shows no pages.
                return items.size();
            }

            
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are matched by identity with the layout returned from instantiateItem.
                return view == ((LinearLayout) object);
            }
            
            /**
             * Removes the page's view from the pager once it no longer keeps that page alive.
             */
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

    }

}
