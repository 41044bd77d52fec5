// Stand-in for the analytics SDK's tracker (the analytics service can't be had here): page views
// are queued, and dispatch logs the queue and empties it.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private final List< String > queue = new ArrayList< String >();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() { return instance; }

	public synchronized void startNewSession( String id, Context context )
	{
		accountId = id;
		queue.clear();
	}

	public synchronized void trackPageView( String path ) { queue.add( path ); }

	/**
	 * Nothing is sent; dispatch only logs and always returns true.
	 */
	public synchronized boolean dispatch()
	{
		for ( String path : queue ) {
			Log.i( TAG, "page view " + path + " (" + accountId + ")" );
		}
		queue.clear();
		return true;
	}
}
