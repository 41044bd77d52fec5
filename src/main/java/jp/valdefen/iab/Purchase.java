package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

// a purchase, read from the purchase JSON that Play signed
public class Purchase
{
	private final String mSku;
	private final String mToken;

	/**
	 * Missing fields become empty strings and the signature is not kept. Invalid JSON throws
	 * JSONException.
	 */
	public Purchase( String jsonPurchaseInfo, String signature ) throws JSONException
	{
		JSONObject o = new JSONObject( jsonPurchaseInfo );
		mSku = o.optString( "productId" );
		mToken = o.optString( "purchaseToken" );
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
}
