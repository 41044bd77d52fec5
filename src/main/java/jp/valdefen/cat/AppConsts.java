package jp.valdefen.cat;

import android.content.Context;

// item ids and their product names
public class AppConsts
{
	public static final String ITEM_ID_ADS_REMOVER = "jp.valdefen.cat.ads_remover";

	// every SKU, in the order of R.array.product_names
	public static final String[] itemCodeId = {
		"jp.valdefen.cat.food",
		"jp.valdefen.cat.toy",
		ITEM_ID_ADS_REMOVER,
	};

	/**
	 * @return the product name of the SKU, or null for an unknown SKU
	 */
	public static String getProductNameById( String sku, Context context )
	{
		String[] names = context.getResources().getStringArray( R.array.product_names );
		// Entry i of itemCodeId names names[i], so the string array needs at least as many
		// entries. A null sku matches nothing and gives null.
		for ( int index = 0; index < itemCodeId.length; ++index ) {
			if ( itemCodeId[ index ].equals( sku ) ) {
				return names[ index ];
			}
		}
		return null;
	}
}
