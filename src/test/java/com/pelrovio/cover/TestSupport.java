/*
 * Provides the steps the test classes share: starting the portal replacement once behind the https
 * proxy properties, launching and following activities, and waiting on worker threads and the main
 * looper. waitFor repeatedly calls idle, which first waits for the worker threads and then runs
 * the looper, until a condition holds. offline and online move the proxy port between a closed
 * port and the server. All state lives in system properties and the single static server, so every
 * test shares it.
 */
package com.pelrovio.cover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrovio.login.SFCLogin;
import com.pelrovio.tab.ClientActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalServer;

/** Shared test steps: the portal replacement, waiting on worker threads, following started screens. */
public final class TestSupport {
	/**
	 * Set once by portal and kept for the whole JVM.
	 */
	private static PortalServer server;

	private TestSupport() {
	}

	/**
	 * Starts the portal replacement once and points the app's fixed https hostnames at it (the pom has the JVM
	 * trust stubs/portal-trust.p12); only https is proxied, so a request left on plain http goes to the real
	 * hostname and fails.
	 */
	public static synchronized PortalServer portal() throws Exception {
		if (server == null) {
			server = PortalServer.start(0);
			// Only the https proxy properties are set, and they are set once, after the server has
			// started.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(server.httpsPort()));
		}
		return server;
	}

	/**
	 * Runs the main looper once the app's worker threads are done. The screens fill their lists on worker
	 * threads and notify the adapter from the main thread; a local server answers within a frame, so a layout
	 * pass between the two would see a half-filled list, which a real network never lets happen.
	 */
	public static void idle() {
		workersDone();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's worker threads are done, without running the main looper. */
	public static void workersDone() {
		// Polls every 10 ms until no live thread's class name starts with "com.pelrovio.", for at
		// most 15 s. The method returns quietly on timeout, and threads of plain Thread type are
		// never counted.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getName().startsWith("com.pelrovio."))) {
			sleep(10);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Idles the main looper until the condition holds (at most 15 s), then lets started workers end. */
	public static void waitFor(BooleanSupplier condition) {
		// Each round runs idle, checks the condition and sleeps 50 ms; after 15 s the timeout
		// throws an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				// a load that the last idle started must not answer into the next test's looper
				workersDone();
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(50);
		}
	}

	/** Starts the screen that the given activity started last, as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started screen can be followed only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		// A missing intent or an intent for another class throws instead of launching the wrong
		// screen.
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
		}
		return launch(type, next);
	}

	/** Logs in through SFCLogin against the portal replacement and opens the client area. */
	public static ClientActivity login(String userCode, String password) throws Exception {
		portal();
		SFCLogin login = launch(SFCLogin.class, null);
		((EditText) login.findViewById(R.id.et1)).setText(userCode);
		((EditText) login.findViewById(R.id.et2)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		return follow(login, ClientActivity.class);
	}

	/** The view of the client area's current tab (a child window is its own id namespace). */
	public static Activity currentTab(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** The text of a TextView inside a view or a screen. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the list down well past its refresh header and lets go. */
	public static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// The drag is 400 dp, sent as two moves at half and full distance, which takes it well
		// past any header height.
		float dy = 400 * list.getResources().getDisplayMetrics().density;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10 + dy / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}

	/** The text of a pull-to-refresh list's header row. */
	public static String header(ListView list) {
		// Row 0 of the adapter must be the header and a TextView.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	public static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Points the app at a closed port, so that its requests fail as with no network; online() undoes it. */
	public static void offline() throws Exception {
		// The port is bound and released at once, so requests to it are refused while offline is
		// in force.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}

	public static void online() throws Exception {
		System.setProperty("https.proxyPort", String.valueOf(portal().httpsPort()));
	}

	/** A measure and layout pass now, as the next frame would run it. */
	public static void layout(View v) {
		// Always 480 by 400 pixels, exactly, whatever the list's real size.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 400);
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// The lifecycle is split so that loads started in onCreate, and then in start and resume,
		// finish before the next steps and the looper run, which keeps a layout pass from seeing a
		// half-filled list.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
		workersDone();
		c.start().postCreate(null).resume();
		workersDone();
		c.visible().topActivityResumed(true);
		idle();
		return c.get();
	}
}
