// Stand-in for the Play Store's billing service (Play can't be had here). It owns nothing until a
// test's own call to addPurchase; the purchase screen does not exist, so whoever plays the user
// answers the buy intent through the activity's onActivityResult.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub
{
	private final Context context;
	// owned purchases by token: { SKU, purchase JSON, signature }
	private final Map< String, String[] > owned = new LinkedHashMap< String, String[] >();

	public PlayBillingService( Context context ) { this.context = context; }

	public synchronized void addPurchase( String json, String signature ) throws JSONException
	{
		JSONObject o = new JSONObject( json );
		owned.put( o.getString( "purchaseToken" ), new String[] { o.getString( "productId" ), json, signature } );
	}

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return apiVersion == 3 && "inapp".equals( type ) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		Bundle bundle = new Bundle();
		String[] keys = { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" };
		for ( int i = 0; i < keys.length; ++i ) {
			ArrayList< String > list = new ArrayList< String >();
			// Type and continuation token are ignored; every purchase comes in one page.
			for ( String[] purchase : owned.values() ) list.add( purchase[ i ] );
			bundle.putStringArrayList( keys[ i ], list );
		}
		bundle.putInt( "RESPONSE_CODE", 0 );
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		Bundle bundle = new Bundle();
		for ( String[] purchase : owned.values() ) {
			if ( purchase[ 0 ].equals( sku ) ) {
				bundle.putInt( "RESPONSE_CODE", 7 ); // ITEM_ALREADY_OWNED
				return bundle;
			}
		}
		Intent purchaseScreen = new Intent( "com.android.vending.billing.PURCHASE" ).putExtra( "sku", sku );
		// No RESPONSE_CODE is put on success, unlike Play, which sets 0.
		bundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE ) );
		return bundle;
	}

	@Override
	public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		return owned.remove( purchaseToken ) != null ? 0 : 8; // 8: ITEM_NOT_OWNED
	}
}
