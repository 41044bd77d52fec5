/*
 * Asks a present server at most once per calendar day and hands any present it names to Unity.
 * init must run first. runDailyPresentChecker reads the URL from the activity's resources and runs
 * the request on a new thread. It stores today's date in Config only after a 200 answer is read,
 * so a failed or non-200 request is tried again on the next call. The checking flag keeps two
 * requests from overlapping.
 */
package jp.valdefen.cat;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// asks the present server once a day for a present
public class HttpHelper
{
	private final static String TAG = "HttpHelper";

	private static Activity activity = null;
	private static Config config = null;
	/**
	 * True while a request thread runs; it is guarded by the class lock.
	 */
	private static boolean checking = false;

	public static void init( Activity act, Config conf )
	{
		activity = act;
		config = conf;
	}

	/**
	 * Asks the server off the UI thread unless today was already checked. A present it names is
	 * sent to Unity on the UI thread.
	 */
	public static synchronized void runDailyPresentChecker()
	{
		// Locale.US keeps the digits ASCII whatever the device locale, so stored and fresh dates
		// compare equal.
		final String today = new SimpleDateFormat( "yyyyMMdd", Locale.US ).format( new Date() );
		if ( checking || today.equals( config.getPresentCheckedDate() ) ) {
			return;
		}
		checking = true;
		final String url = activity.getString( R.string.url_daily_present );
		final Activity act = activity;
		final Config conf = config;
		new Thread( new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
					try {
						if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
							Log.w( TAG, "present server answered " + connection.getResponseCode() );
							return;
						}
						String line = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8" ) ).readLine();
						final String sku = line == null ? "" : line.trim();
						conf.setPresentCheckedDate( today );
						if ( sku.length() > 0 ) {
							act.runOnUiThread( new Runnable() {
								public void run() {
									UnityPlayer.UnitySendMessage( "ItemShop", "buyItem", sku );
								}
							} );
						}
					} finally {
						connection.disconnect();
					}
				} catch ( IOException e ) {
					Log.w( TAG, "present check failed: " + e );
				} finally {
					// Takes the class lock, the same lock the static synchronized method holds, so
					// the next call sees the cleared flag.
					synchronized ( HttpHelper.class ) {
						checking = false;
					}
				}
			}
		} ).start();
	}
}
