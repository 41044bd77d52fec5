// Stand-in for the Unity engine's player view (the engine is not part of this repository).
// It is a plain FrameLayout that logs what the activity hands it.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	private static final String TAG = "Unity";
	private final Bundle settings = new Bundle();

	public UnityPlayer( Context context )
	{
		super( context );
	}

	public Bundle getSettings() { return settings; }

	public View getView() { return this; }

	public void init( int glesMode, boolean trueColor8888 ) { Log.i( TAG, "init gles_mode=" + glesMode ); }

	public void resume() { Log.i( TAG, "resume" ); }

	public void pause() { Log.i( TAG, "pause" ); }

	public void configurationChanged( Configuration config ) { Log.i( TAG, "configurationChanged " + config ); }

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		Log.i( TAG, "onKeyDown " + keyCode );
		return true;
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		Log.i( TAG, "onKeyUp " + keyCode );
		return true;
	}

	public static void UnitySendMessage( String object, String method, String message )
	{
		// Only logs; no engine object receives it.
		Log.i( TAG, "UnitySendMessage " + object + "." + method + "(" + message + ")" );
	}
}
