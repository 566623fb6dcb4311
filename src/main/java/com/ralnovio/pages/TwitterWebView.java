package com.ralnovio.pages;

import android.support.v4.app.Fragment;

/** PLACEHOLDER: to be written by its page issue. */
public class TwitterWebView extends Fragment {
}
