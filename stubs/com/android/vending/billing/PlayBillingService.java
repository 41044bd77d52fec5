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
	// owned purchases by SKU: { purchase JSON, signature, token }
	private final Map< String, String[] > owned = new LinkedHashMap< String, String[] >();

	public PlayBillingService( Context context )
	{
		this.context = context;
	}

	public synchronized void addPurchase( String json, String signature ) throws JSONException
	{
		JSONObject o = new JSONObject( json );
		owned.put( o.getString( "productId" ), new String[] { json, signature, o.getString( "purchaseToken" ) } );
	}

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return apiVersion == 3 && "inapp".equals( type ) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		ArrayList< String > skus = new ArrayList< String >(), data = new ArrayList< String >(), signatures = new ArrayList< String >();
		for ( Map.Entry< String, String[] > e : owned.entrySet() ) {
			skus.add( e.getKey() );
			data.add( e.getValue()[ 0 ] );
			signatures.add( e.getValue()[ 1 ] );
		}
		Bundle bundle = new Bundle();
		bundle.putInt( "RESPONSE_CODE", 0 );
		bundle.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", skus );
		bundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
		bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		Bundle bundle = new Bundle();
		if ( owned.containsKey( sku ) ) {
			bundle.putInt( "RESPONSE_CODE", 7 ); // ITEM_ALREADY_OWNED
			return bundle;
		}
		Intent purchaseScreen = new Intent( "com.android.vending.billing.PURCHASE" ).putExtra( "sku", sku );
		bundle.putInt( "RESPONSE_CODE", 0 );
		bundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE ) );
		return bundle;
	}

	@Override
	public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		for ( Map.Entry< String, String[] > e : owned.entrySet() ) {
			if ( e.getValue()[ 2 ].equals( purchaseToken ) ) {
				owned.remove( e.getKey() );
				return 0;
			}
		}
		return 8; // ITEM_NOT_OWNED
	}
}
