// Stand-in for AdMob's interstitial (the ad service can't be had here): every request fills with a
// blank ad, answered on the main thread; show() logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd
{
	private AdListener listener;
	private String adUnitId;

	public InterstitialAd( Context context ) {}

	public void setAdUnitId( String id ) { adUnitId = id; }

	public void setAdListener( AdListener adListener ) { listener = adListener; }

	public void loadAd( AdRequest request )
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			public void run() {
				if ( listener != null ) listener.onAdLoaded();
			}
		} );
	}

	/**
	 * show only logs; no ad is displayed.
	 */
	public void show() { Log.i( "InterstitialAd", "show " + adUnitId ); }
}
