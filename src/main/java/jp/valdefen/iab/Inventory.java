package jp.valdefen.iab;

import java.util.HashMap;
import java.util.Map;

// the purchases that the user owns, by SKU
public class Inventory
{
	private final Map< String, Purchase > mPurchaseMap = new HashMap< String, Purchase >();

	public Purchase getPurchase( String sku ) { return mPurchaseMap.get( sku ); }

	/**
	 * A second purchase with the same SKU replaces the first.
	 */
	public void addPurchase( Purchase purchase ) { mPurchaseMap.put( purchase.getSku(), purchase ); }
}
