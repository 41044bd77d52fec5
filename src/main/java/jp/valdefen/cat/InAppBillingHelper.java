package jp.valdefen.cat;

import android.app.Activity;

import jp.valdefen.iab.IabHelper;

// billing state shared with Unity
public class InAppBillingHelper
{
	// the name of the product being bought, set by Unity before a purchase
	public static String productName = "";

	private static IabHelper helper = null;
	private static Activity activity = null;

	/**
	 * Keeps the helper and activity for Unity's later static calls; a later call replaces both.
	 */
	public static void init( IabHelper iabHelper, Activity act )
	{
		helper = iabHelper;
		activity = act;
	}
}
