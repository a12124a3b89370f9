package com.mimelor.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.mimelor.supermalkarawaci.R;

/**
 * Google analytics related wrapper class
 *
 */
public class TrackingUtils
{

	/**
	 * Created on first use and then shared by all calls for the life of the process.
	 */
	private static Tracker mTracker;

	/**
	 * The tracking id comes from the ga_trackingId string resource.
	 */
	private static Tracker getTracker(final Context c)
	{
		if (mTracker == null)
		{
			final String trackerId = c.getResources().getString(R.string.ga_trackingId);
			mTracker = GoogleAnalytics.getInstance(c).newTracker(trackerId);
		}
		return mTracker;
	}

	/**
	 * Called when an activity starts; currently does nothing
	 *
	 * @param activity
	 */
	public static void trackActivityStart(final Activity activity)
	{
	}

	/**
	 * Called when an activity stops; currently does nothing
	 *
	 * @param activity
	 */
	public static void trackActivityStop(final Activity activity)
	{
	}

	/**
	 * Sends the exception information to GA
	 *
	 * @param ctx
	 * @param e
	 */
	public static void trackException(final Context ctx, final Exception e)
	{
		// A null exception is ignored.
		if (e != null)
		{
			final Tracker t = getTracker(ctx);
			if (t != null)
			{
				// Sent as non-fatal. The description names the current thread.
				t.send(new HitBuilders.ExceptionBuilder()
						.setDescription(new StandardExceptionParser(ctx, null)
								.getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
			}
		}
	}

	/**
	 * Sends a screen view with the given name to GA
	 *
	 * @param ctx
	 * @param viewName
	 */
	public static void trackViewName(final Context ctx, final String viewName)
	{
		// A null name is ignored.
		if (viewName != null)
		{
			final Tracker t = getTracker(ctx);
			if (t != null)
			{
				// The screen name stays set on the shared tracker, so later hits also carry it.
				t.setScreenName(viewName);
				t.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

}
