/*
 * Lets a Robolectric test act as the device and the network around the app. It runs the portal
 * script as a child process and publishes its base address in a system property. It drains started
 * services by calling their onHandleIntent on the test thread, idles the main looper, and builds
 * activities through controllers it keeps. The portal process and the controller list are static
 * and shared by every helper, so a test calls prepare, startPortal, then openMain, start or next,
 * and finally stopPortal in its tear-down. settle runs after anything that may start a service or
 * post work, and visibleTexts reads back what the screen shows.
 */
package com.ralnovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnovio.http.HttpRequestServiceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part for tests and the start launcher: the stand-in portal as a process, the
 * started services run, the main looper idled, started activities created.
 */
public class Host {

	/**
	 * The one running portal process, or null; startPortal replaces it and killPortal destroys it
	 * and clears it.
	 */
	private static Process portal;
	/**
	 * Controllers of every activity built by start, restart and next, in build order; controller()
	 * searches it and stopPortal empties it.
	 */
	private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

	/**
	 * Call before the first activity is built: frames come only as the clock moves (the loader's
	 * endless animation would otherwise never let the main looper be idle), and an AsyncTask's
	 * background work runs as it is started. The image loader, one for the whole JVM, is set up
	 * anew for this test's application, so that its downloads send this test's cookie.
	 */
	public static void prepare() {
		// The singleton outlives each test in the same JVM, so it is destroyed before the
		// application's onCreate runs again; otherwise it would keep the configuration of the
		// previous test.
		ImageLoader.getInstance().destroy();
		((RalnovioApplication) RuntimeEnvironment.getApplication()).onCreate();
		ShadowChoreographer.setPaused(true);
		// Runs each task on the calling thread, so an AsyncTask's background work has finished
		// before execute returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	/**
	 * Starts the stand-in portal on a free port with the data folder and points the app at it.
	 */
	public static String startPortal(File dataDir) throws Exception {
		// Ends any earlier process first, so a second call in one test never leaves two portals
		// running.
		killPortal();
		// The script is given port 0 and reports the address it really bound on its first output
		// line; error output is discarded, so no unread pipe can fill and block the script.
		portal = new ProcessBuilder("python3", "stubs/portal/portal.py", dataDir.getPath(), "--port", "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Blocks until the script prints its first line; if the script exits first, readLine
		// returns null and the next line throws NullPointerException.
		String line = new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
		String base = line.substring(line.indexOf("http://"));
		// A JVM-wide property: it stays set after this test until the next startPortal overwrites
		// it.
		System.setProperty("ralnovio.appfunctions", base);
		return base;
	}

	/**
	 * A new data folder for the portal: each pair is a path under it and that file's content.
	 */
	public static File dataDir(String... pathsAndContents) throws Exception {
		// A new temporary folder on each call, so tests never see each other's files.
		File dir = Files.createTempDirectory("portal").toFile();
		// Reads the arguments two at a time; with an odd count the last path has no content and is
		// skipped, e.g. three arguments write only the first file.
		for (int i = 0; i + 1 < pathsAndContents.length; i += 2) {
			File file = new File(dir, pathsAndContents[i]);
			// Creates nested folders such as "subapps" for paths like "subapps/T.json".
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), pathsAndContents[i + 1].getBytes("UTF-8"));
		}
		return dir;
	}

	/**
	 * Logs into the sub-app as the code screen does, then opens Main as Android would.
	 */
	public static Main openMain(String code) throws Exception {
		HttpRequestServiceHelper.logintoSubapp((RalnovioApplication) RuntimeEnvironment.getApplication(), code, true, 0);
		// Runs the service the login started and the looper work it posts, so Main is created only
		// after the login has finished.
		settle();
		// A null intent opens Main as a plain launch with no extras.
		Main main = start(Main.class, null);
		// Runs the requests that Main starts while it is being created.
		settle();
		return main;
	}

	/**
	 * Selects Main's tab and lets its page load; answers the tab's own page.
	 */
	public static Fragment showTab(Main main, int index) throws Exception {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Lets the newly shown page's requests be answered before it is read back.
		settle();
		return main.getLastTabFragment();
	}

	/**
	 * Creates, starts and resumes an activity as Android would; stopPortal ends it.
	 */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible in one
		// call.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Recorded so that stopPortal can end it and controller() can find it again.
		activities.add(controller);
		return controller.get();
	}

	/**
	 * Ends the activity as Android does on a restart and creates it anew from its saved state.
	 */
	public static <T extends Activity> T restart(T activity) {
		Bundle state = new Bundle();
		// Android's order on a restart; the bundle is filled by saveInstanceState before destroy
		// and then restored by setup(state). An activity not built here has no controller, so this
		// throws NullPointerException.
		controller(activity).pause().stop().saveInstanceState(state).destroy();
		// A new instance of the same class with the same intent; the old controller stays in the
		// list, and stopPortal's catch covers driving it again.
		ActivityController<T> again = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
		activities.add(again);
		return again.get();
	}

	/**
	 * Matches by identity, not equals, and returns null for an activity not built through start,
	 * restart or next.
	 */
	public static ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> controller : activities) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		return null;
	}

	/**
	 * Ends the activities of start, next and openMain (so that none of them still takes answers)
	 * and the portal.
	 */
	public static void stopPortal() {
		for (ActivityController<?> controller : activities) {
			try {
				// An activity a test has already destroyed, for example through its controller or
				// restart, throws when it is driven again, so the loop goes on to the next one.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already ended
			}
		}
		// Cleared so that the next test starts with no controllers.
		activities.clear();
		killPortal();
	}

	/**
	 * Stops the portal process only, as if the network were gone.
	 */
	public static void killPortal() {
		// The null check makes repeated calls harmless; destroy asks the process to end and does
		// not wait for it.
		if (portal != null) {
			portal.destroy();
			portal = null;
		}
	}

	/**
	 * Runs every started service's intent (an IntentService's work), then the main looper, until
	 * none is left.
	 */
	public static void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// At most 50 rounds; a chain of services that keeps starting new ones stops here without
		// an error.
		for (int round = 0; round < 50; round++) {
			// Moves the clock on by 50 ms and runs what is due; because prepare paused the
			// choreographer, this is also what lets frames be drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Takes the intent off the queue, so each started service is handled once.
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			// The service is only created, never started; its work runs in the invoke below, on
			// this thread, and finishes before the next round.
			Service service = (Service) Robolectric.buildService((Class<? extends Service>) serviceClass, intent).create().get();
			Method handle = findMethod(serviceClass, "onHandleIntent");
			// onHandleIntent is not public, so access must be opened before invoke.
			handle.setAccessible(true);
			handle.invoke(service, intent);
		}
	}

	/**
	 * Walks from the class up through its superclasses and returns the first declared method with
	 * that name, whatever its parameters or visibility.
	 */
	private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					return m;
				}
			}
		}
		// Reached when no class in the chain declares the name, e.g. a started service with no
		// onHandleIntent.
		throw new NoSuchMethodException(name);
	}

	/**
	 * Creates, starts and resumes the activity that the given one started last, as Android would.
	 */
	public static Activity next(Activity from) throws Exception {
		// Looks at the activity's own queue first, then at the application's, which holds starts
		// made through the application context.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null) {
			// Nothing was started: the caller gets null and no activity is built.
			return null;
		}
		// Built through start, so stopPortal also ends it; settle then answers the requests it
		// makes on creation.
		Activity next = start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		settle();
		return next;
	}

	/**
	 * The texts a user sees: the shown text views of the activity, the last toast and dialog.
	 */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		// Walks the whole window from the decor view, so the action bar and the tab area are read
		// as well as the content.
		collect(activity.getWindow().getDecorView(), texts);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may belong to an earlier screen, so only one still showing is counted.
		if (dialog != null && dialog.isShowing()) {
			texts.add("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		return texts;
	}

	/**
	 * Robolectric's TabHost keeps the tabs' specs instead of indicator views: their labels, the
	 * current one in brackets.
	 */
	private static String tabLabels(TabHost tabHost) {
		// Yields each label followed by a space and brackets the current one, e.g. tabs Latest and
		// Crews with the first selected give "[Latest] Crews".
		StringBuilder labels = new StringBuilder();
		try {
			// The shadow keeps its specs in a private field that it only exposes by tag, so
			// reflection is used to read them all in order.
			Field field = ShadowTabHost.class.getDeclaredField("tabSpecs");
			field.setAccessible(true);
			for (TabHost.TabSpec spec : (List<TabHost.TabSpec>) field.get(shadowOf(tabHost))) {
				String label = shadowOf(spec).getIndicatorLabel();
				labels.append(spec.getTag().equals(tabHost.getCurrentTabTag()) ? "[" + label + "] " : label + " ");
			}
		} catch (ReflectiveOperationException e) {
			// On failure the exception's text takes the labels' place, so it shows in the test's
			// output instead of being thrown.
			labels.append(e);
		}
		return labels.toString().trim();
	}

	private static void collect(View view, List<String> texts) {
		// isShown also checks the ancestors, so a hidden subtree is skipped as a whole.
		if (!view.isShown()) {
			return;
		}
		// A TabHost is also a ViewGroup, so its labels come first and its children are still
		// walked below.
		if (view instanceof TabHost) {
			texts.add("[tabs] " + tabLabels((TabHost) view));
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty field shows its hint, so the hint is read instead; getHint can be null,
			// which the next check covers.
			if (text.length() == 0) {
				text = ((TextView) view).getHint();
			}
			if (text != null && text.length() > 0) {
				texts.add(text.toString().trim());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
