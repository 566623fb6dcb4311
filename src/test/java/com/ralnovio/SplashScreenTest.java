/*
 * Checks what the splash screen does when no code is stored. It should start the Search screen and
 * finish itself. When the screen is paused, resumed or left while its delay is running, only one
 * Search start may follow. Every test calls Host.prepare first, and tearDown stops the portal
 * afterwards.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void withoutStoredCodeOpensCodeScreenAfterWait() throws Exception {
		Host.prepare();
		SplashScreen splash = Host.start(SplashScreen.class, null);
		// Idling the main looper lets the splash delay and its follow-up run, so the started
		// activity is on record before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Search.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());
	}

	@Test
	public void onlyTheWaitOfTheLastResumeOpensTheCodeScreen() throws Exception {
		Host.prepare();
		// the waits run when the test says, as a device's would while the screen changes
		final List<Runnable> waits = new ArrayList<Runnable>();
		// This executor only collects the runnables. The waits from the first resume, from the
		// resume after the pause and from the second splash are all held until the loop below runs
		// them together.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable wait) {
				waits.add(wait);
			}
		});
		SplashScreen splash = Host.start(SplashScreen.class, null);
		// Pausing and then resuming gives this splash two waits, and only the wait from the later
		// resume may lead to Search.
		Host.controller(splash).pause().resume();
		// left during the wait (back): nothing opens
		Host.controller(Host.start(SplashScreen.class, null)).pause();
		// Running every held wait in one go puts the stale waits and the current one into the same
		// moment.
		for (Runnable wait : waits) {
			wait.run();
		}
		Host.settle();
		assertEquals(Search.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// A second read returns null, so the earlier wait and the left splash opened nothing more.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@After
	public void tearDown() {
		// Stopping the portal after each test keeps one test's server from carrying over into the
		// next.
		Host.stopPortal();
	}
}
