// Stand-in for AdMob's banner view (the ad service can't be had here): every request fills with a
// blank ad, answered on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private AdListener listener;

	public AdView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public void setAdListener( AdListener adListener ) { listener = adListener; }

	public void loadAd( AdRequest request )
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			public void run() {
				// Always reports loaded; onAdFailedToLoad is never called here.
				if ( listener != null ) listener.onAdLoaded();
			}
		} );
	}

	public void resume() { Log.i( "AdView", "resume" ); }

	public void pause() { Log.i( "AdView", "pause" ); }
}
