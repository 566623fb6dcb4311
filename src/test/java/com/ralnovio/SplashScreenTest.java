package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void withoutStoredCodeOpensCodeScreenAfterWait() throws Exception {
		Host.prepare();
		SplashScreen splash = Host.start(SplashScreen.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Search.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}
}
