/* The start: the host's part of running the app as its users' phone would (not part of the app).
 * Robolectric is the host. This starts the backend replacement, launches the app's launcher activity, answers its
 * runtime-permission request as a user who grants everything, starts the services the app asks for, runs the main
 * looper until the splash has synced and opened the home screen, then prints the home screen's visible texts (in
 * screen order) and writes a PNG of it (path in -Dstart.png, default target/home-screen.png).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtests.quiet=false -Drobolectric.graphicsMode=NATIVE */
package com.mimelor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimelor.stubserver.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartApp {

	private static final String HOME = "com.mimelor.app.MimelorHomeActivity";

	@Test
	public void start() throws Exception {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();

		// The phone's launcher starts the app's launcher activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(launch);
		Intent next;
		while (true) {
			next = nextStartedActivity(60000);
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				grantRequestedPermissions(activity);
				continue;
			}
			if (HOME.equals(next.getComponent().getClassName())) {
				break;
			}
			activity = launch(next);
		}
		Activity home = launch(next);
		// The home screen loads its page and images in the background.
		run(3000);

		System.out.println("==== " + home.getTitle() + " (" + HOME + ") shows:");
		for (String text : visibleTexts(home.getWindow().getDecorView())) {
			System.out.println(text);
		}
		File png = new File(System.getProperty("start.png", "target/home-screen.png"));
		writePng(home.getWindow().getDecorView(), png);
		System.out.println("==== picture: " + png.getAbsolutePath() + " (graphics mode "
				+ System.getProperty("robolectric.graphicsMode", "LEGACY") + ")");
	}

	/** Creates, starts and resumes the activity an Intent names, as the system does. */
	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		run(200);
		return activity;
	}

	/** The system's permission dialog: the user grants every permission the activity asks for. */
	private static void grantRequestedPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Runs the main looper (and the services the app starts) until an activity is started. */
	private static Intent nextStartedActivity(long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app opened no screen within " + timeoutMillis + " ms");
			}
			run(20);
		}
		return next;
	}

	/** Runs the main looper for about the given time, starting each service the app asks for as the system does. */
	private static void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				startService(service);
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			return;
		}
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** The texts of the shown text views, top to bottom, left to right. */
	private static List<String> visibleTexts(View root) {
		final List<Object[]> found = new ArrayList<Object[]>();
		collect(root, found);
		Collections.sort(found, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				Rect ra = (Rect) a[0];
				Rect rb = (Rect) b[0];
				return ra.top != rb.top ? ra.top - rb.top : ra.left - rb.left;
			}
		});
		List<String> texts = new ArrayList<String>();
		for (Object[] f : found) {
			texts.add((String) f[1]);
		}
		return texts;
	}

	private static void collect(View view, List<Object[]> found) {
		if (!view.isShown()) {
			return;
		}
		Rect rect = new Rect();
		if (view instanceof TextView && view.getGlobalVisibleRect(rect)) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				found.add(new Object[] { rect, text.toString().trim().replace('\n', ' ') });
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), found);
			}
		}
	}

	private static void writePng(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
