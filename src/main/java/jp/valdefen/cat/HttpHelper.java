package jp.valdefen.cat;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

////////////////////////////////////////////////////////////////////////////////
/**
 * asks the present server once a day for a present
 */
public class HttpHelper
{
	private final static String TAG = "HttpHelper";

	private static Activity activity = null;
	private static Config config = null;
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
						final String sku = read( connection.getInputStream() ).trim();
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
					synchronized ( HttpHelper.class ) {
						checking = false;
					}
				}
			}
		} ).start();
	}

	private static String read( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		for ( int n; ( n = in.read( buffer ) ) > 0; ) {
			out.write( buffer, 0, n );
		}
		in.close();
		return out.toString( "UTF-8" );
	}
}
