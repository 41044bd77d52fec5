/*
 * Wraps one shared analytics tracker behind static calls; init must run before trackPageView or
 * dispatch, since both use the tracker it sets.
 */
package jp.valdefen.cat;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

// page views for analytics
public class AnalyticsHelper
{
	private final static String ANALYTICS_ID = "YOUR_ANALYTICS_ID";

	/**
	 * Stays null until init runs.
	 */
	private static GoogleAnalyticsTracker tracker = null;

	public static void init( Activity act )
	{
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession( ANALYTICS_ID, act );
	}

	public static void trackPageView( String path )
	{
		tracker.trackPageView( path );
	}

	public static void dispatch()
	{
		tracker.dispatch();
	}
}
