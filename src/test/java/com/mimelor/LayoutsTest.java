/*
 * Checks that every layout in R.layout inflates in a plain AppCompat activity, and that each
 * view's class matches the casts written in the main sources. castsInSources scans src/main/java
 * with a regex and builds a map from id to the set of classes the code casts it to. Each layout is
 * then inflated into its own FrameLayout, and checkCasts walks the view tree recursively against
 * that map. Failures are collected and compared with an empty list at the end, so one run reports
 * every bad layout.
 */
package com.mimelor;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mimelor.supermalkarawaci.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout inflates in an AppCompat activity, and every view the code casts after
 * findViewById(R.id.x) is of (one of) the classes the code casts that id to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Group 1 is a capitalised, possibly dotted, type name; group 2 is the id name. The lazy gap
	 * of at most 80 characters with no semicolon keeps the cast and the call in one statement. For
	 * example, "(TextView) root.findViewById(R.id.title)" yields TextView and title.
	 */
	private static final Pattern CAST = Pattern.compile("\\(\\s*([A-Z][\\w.]*)\\s*\\)\\s*[^;]{0,80}?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");
	/**
	 * Simple names are tried with these prefixes in this order; the first class that loads wins.
	 */
	private static final String[] PACKAGES = { "android.widget.", "android.view.", "android.webkit.", "com.mimelor.utils.",
			"android.support.v4.view.", "com.viewpagerindicator." };

	@Test
	public void everyLayoutInflatesWithTheViewClassesTheCodeCastsTo() throws Exception {
		Map<Integer, Set<Class<?>>> casts = castsInSources();
		// A plain AppCompatActivity supplies the AppCompat theme that the layouts inflate against.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		List<String> failures = new ArrayList<String>();
		for (Field field : R.layout.class.getFields()) {
			// A fresh parent per layout keeps views from earlier layouts out of the walk. The
			// parent has no id, so only the layout's own views match the map.
			FrameLayout parent = new FrameLayout(activity);
			try {
				activity.getLayoutInflater().inflate(field.getInt(null), parent, true);
				checkCasts(parent, casts, field.getName(), failures);
			} catch (Exception e) {
				// Catches inflation and field-access errors alike; the layout's name is recorded
				// and the loop goes on to the next layout.
				failures.add(field.getName() + ": " + e);
			}
		}
		// Comparing with an empty list puts every failure in the assertion message.
		assertEquals(new ArrayList<String>(), failures);
	}

	private static void checkCasts(View view, Map<Integer, Set<Class<?>>> casts, String layout, List<String> failures) {
		Set<Class<?>> expected = casts.get(view.getId());
		if (expected != null) {
			boolean matches = false;
			for (Class<?> type : expected) {
				// One id can be cast to different classes in different sources, so matching any
				// one of them is enough; subclasses also pass.
				matches |= type.isInstance(view);
			}
			if (!matches) {
				failures.add(layout + ": " + view.getResources().getResourceEntryName(view.getId()) + " is a "
						+ view.getClass().getName() + ", the code casts it to " + expected);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				checkCasts(((ViewGroup) view).getChildAt(i), casts, layout, failures);
			}
		}
	}

	/** id -> the view classes that `(Type) ...findViewById(R.id.x)` in src/main/java casts it to. */
	private static Map<Integer, Set<Class<?>>> castsInSources() throws Exception {
		Map<Integer, Set<Class<?>>> casts = new HashMap<Integer, Set<Class<?>>>();
		List<Path> sources = new ArrayList<Path>();
		// A relative path, resolved against the working directory, so the test finds the sources
		// only when run from the directory that holds src.
		try (Stream<Path> walk = Files.walk(Paths.get("src", "main", "java"))) {
			walk.filter(p -> p.toString().endsWith(".java")).forEach(sources::add);
		}
		for (Path source : sources) {
			Matcher m = CAST.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
			while (m.find()) {
				// If a source names an id missing from R.id, getField throws and the whole test
				// fails before any layout is checked.
				int id = R.id.class.getField(m.group(2)).getInt(null);
				Set<Class<?>> types = casts.get(id);
				if (types == null) {
					// The assignment inside put creates each id's set only once.
					casts.put(id, types = new HashSet<Class<?>>());
				}
				types.add(viewClass(m.group(1), source.toFile()));
			}
		}
		return casts;
	}

	private static Class<?> viewClass(String name, File source) throws ClassNotFoundException {
		for (String pkg : PACKAGES) {
			try {
				// A dotted name loads as written on every pass. A simple name tries each prefix in
				// turn: "View" fails as android.widget.View, then loads as android.view.View.
				return Class.forName(name.contains(".") ? name : pkg + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		// Reached only when no prefix yields a class; the message names the source file that holds
		// the cast.
		throw new ClassNotFoundException(name + " cast in " + source);
	}
}
