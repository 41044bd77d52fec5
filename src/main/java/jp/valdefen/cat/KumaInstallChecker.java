package jp.valdefen.cat;

import android.app.Activity;

// keeps the activity for Unity's later calls
public class KumaInstallChecker
{
	private static Activity activity = null;

	/**
	 * Init, with a capital I; a later call replaces the stored act.
	 */
	public static void Init( Activity act )
	{
		activity = act;
	}
}
