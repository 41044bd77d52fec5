/*
 * Reads and writes the app's settings in one private preferences file. Each setter commits at
 * once, and each getter falls back to a fixed default when its key was never written.
 */
package jp.valdefen.cat;

import android.content.Context;
import android.content.SharedPreferences;

// the app's settings, kept in SharedPreferences
public class Config
{
	/**
	 * These names are package-visible so tests can write the same file and keys directly.
	 */
	static final String PREFS_NAME = "config";
	static final String KEY_ENABLE_AD_VIEW = "enable_ad_view";
	static final String KEY_SCREEN_LOCK_MODE = "screen_lock_mode";
	static final String KEY_PRESENT_CHECKED_DATE = "present_checked_date";

	private final SharedPreferences prefs;

	public Config( Context context )
	{
		prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
	}

	// 広告は購入されるまで有効
	public boolean getEnableAdView()
	{
		return prefs.getBoolean( KEY_ENABLE_AD_VIEW, true );
	}

	public void setEnableAdView( boolean enabled )
	{
		// commit writes synchronously on the calling thread, so a Config created afterwards
		// already sees the value.
		prefs.edit().putBoolean( KEY_ENABLE_AD_VIEW, enabled ).commit();
	}

	public boolean getScreenLockMode()
	{
		return prefs.getBoolean( KEY_SCREEN_LOCK_MODE, false );
	}

	// the day (yyyyMMdd) the present server last answered
	public String getPresentCheckedDate()
	{
		return prefs.getString( KEY_PRESENT_CHECKED_DATE, "" );
	}

	public void setPresentCheckedDate( String date )
	{
		prefs.edit().putString( KEY_PRESENT_CHECKED_DATE, date ).commit();
	}
}
