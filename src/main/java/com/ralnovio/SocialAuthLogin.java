package com.ralnovio;

import android.app.Activity;

/** PLACEHOLDER: to be written by its page issue. */
public class SocialAuthLogin extends Activity {
}
