package jp.valdefen.cat;

import android.app.Activity;

// keeps the activity for Unity's later calls
public class KumaApiHelper
{
	private static Activity activity = null;

	/**
	 * Keeps act for Unity's later calls; a later call replaces it.
	 */
	public static void init( Activity act )
	{
		activity = act;
	}
}
