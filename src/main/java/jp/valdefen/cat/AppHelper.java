package jp.valdefen.cat;

import android.app.Activity;

// holds the activity and settings for Unity's calls
public class AppHelper
{
	// 1 while sound waits to be resumed (set on pause)
	public static int soundResume = 0;

	private static Activity activity = null;
	private static Config config = null;

	/**
	 * Keeps act for later static use; a later call replaces it.
	 */
	public static void init( Activity act )
	{
		activity = act;
	}

	public static void setConfig( Config conf )
	{
		config = conf;
	}
}
