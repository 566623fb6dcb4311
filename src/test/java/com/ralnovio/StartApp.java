/*
 * Builds SplashScreen and then polls, settling each round and following every newly started
 * activity, until Main is reached or the rounds run out. Each screen reached is printed by show.
 * When Search comes up and a code was given, the code is typed and the button clicked, and the
 * screen that follows is taken up in the same loop.
 */
package com.ralnovio;

import android.app.Activity;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host (README: "Start the app"), not a test: surefire runs
 * it only when named. It points the app at the portal of -Dralnovio.appfunctions, types the code of
 * -Dralnovio.code into the code screen and prints the texts of each screen up to Main's first tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// With the empty default, the code screen is reached and printed, but nothing is typed.
		String code = System.getProperty("ralnovio.code", "");
		Host.prepare();
		Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
		show(screen);
		// The loop runs at most 100 rounds of 100 ms, so it gives up after about ten seconds if
		// Main never appears.
		for (int wait = 0; wait < 100 && !(screen instanceof Main); wait++) {
			Thread.sleep(100);
			Host.settle();
			Activity next = Host.next(screen);
			if (next != null) {
				screen = next;
				show(screen);
				if (screen instanceof Search && code.length() > 0) {
					System.out.println("(typing the code " + code + ")");
					((EditText) screen.findViewById(fresh.mavie.R.id.search_input)).setText(code);
					screen.findViewById(fresh.mavie.R.id.search_button).performClick();
					Host.settle();
					next = Host.next(screen);
					// If the click starts no screen, the code screen is printed once more, showing
					// whatever it now says, and the run ends there.
					if (next == null) {
						show(screen);
						return;
					}
					screen = next;
					show(screen);
				}
			}
		}
	}

	/**
	 * Prints the activity's simple class name as a heading, then each visible text indented by two
	 * spaces.
	 */
	private static void show(Activity screen) {
		List<String> texts = Host.visibleTexts(screen);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		for (String text : texts) {
			System.out.println("  " + text);
		}
	}
}
