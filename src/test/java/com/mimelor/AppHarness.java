package com.mimelor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.SplashScreenActivity;
import com.mimelor.stubserver.BackendServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: runs the app as its users' phone would. Starts the backend replacement, grants the
 * runtime permissions as a user grants them, launches the real splash screen and follows the
 * activities it starts.
 */
public final class AppHarness {

	public static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CALENDAR, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE };

	private AppHarness() {
	}

	/** Starts the backend replacement afresh (its seed content, no users) and resets the app's singletons. */
	public static BackendServer startServer() throws Exception {
		resetSingleton(SClientManager.getInstance());
		resetSingleton(SBeaconHandler.getInstance());
		// LocalBroadcastManager keeps one static instance: earlier tests' screens must not get this run's broadcasts
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		return BackendServer.start();
	}

	/**
	 * Robolectric gives each test a new application and data folder but keeps static state: the app's
	 * singletons are put back to the state a freshly started process gives them.
	 */
	private static void resetSingleton(Object singleton) throws Exception {
		Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
		constructor.setAccessible(true);
		Object fresh = constructor.newInstance();
		for (Class<?> type = singleton.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(singleton, field.get(fresh));
				}
			}
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(PERMISSIONS);
	}

	/** Runs the main looper (and so the results of background tasks) for about the given time. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Work an earlier test left behind (its AsyncTasks, its screens' own threads) ends before the next test
	 * starts: waits for it as {@link #quiet()} does. Failures of that work belong to the earlier test's
	 * screens and are dropped.
	 */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			try {
				quiet();
				return;
			} catch (RuntimeException leftover) {
				// thrown by a screen of the earlier test
			}
		}
	}

	/**
	 * Runs the main looper until no other thread runs the app's code and nothing is left to run, as a user
	 * waits for a screen to finish loading (at most 20 s).
	 */
	public static void quiet() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		int calm = 0;
		while (calm < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			calm = appThreadsBusy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : calm + 1;
		}
	}

	private static boolean appThreadsBusy() {
		if (((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			return true;
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getKey() == Thread.currentThread() ? new StackTraceElement[0] : t.getValue()) {
				if (frame.getClassName().startsWith("com.mimelor.") && !frame.getClassName().startsWith("com.mimelor.stubserver.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 20 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The message of the latest alert the app showed, or null. */
	public static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Runs the main looper until an activity is started, or fails after the timeout. */
	public static Intent nextStartedActivity(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (next == null) {
			throw new AssertionError("no activity was started");
		}
		return next;
	}

	/** Creates, starts and resumes the activity an Intent names, as the system would. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		quiet();
		return activity;
	}

	/**
	 * The start: the backend replacement runs, the permissions are granted, the splash syncs the content and
	 * opens the home screen, which is returned resumed.
	 */
	public static MimelorHomeActivity launchToHome(Intent launchIntent) throws Exception {
		settle();
		startServer();
		grantPermissions();
		Robolectric.buildActivity(SplashScreenActivity.class, launchIntent).setup();
		Intent next = nextStartedActivity(30000);
		return open(MimelorHomeActivity.class, next);
	}
}
