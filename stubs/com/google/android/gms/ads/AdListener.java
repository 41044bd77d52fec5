// Stand-in for AdMob's ad listener (the ad service can't be had here).
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded() {}

	public void onAdFailedToLoad( int errorCode ) {}
}
