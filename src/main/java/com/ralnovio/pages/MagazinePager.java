package com.ralnovio.pages;

import android.app.Activity;

/** PLACEHOLDER: to be written by its page issue. */
public class MagazinePager extends Activity {
}
