/*
 * Exercises IabHelper against an in-process fake Play billing service. It checks that purchases
 * whose RSA signature fails are dropped or rejected, and that a second inventory query made while
 * one runs is refused as busy. Callbacks write the fields, and waitFor polls them.
 */
package jp.valdefen.iab;

import static jp.valdefen.cat.CatActivityTest.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import jp.valdefen.cat.CatActivityStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class IabHelperTest
{
	final KeyPair keys;
	IabResult last;
	Inventory inventory;

	public IabHelperTest() throws Exception { keys = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair(); }

	String sign( String data ) throws Exception
	{
		Signature signature = Signature.getInstance( "SHA1withRSA" );
		signature.initSign( keys.getPrivate() );
		signature.update( data.getBytes( "UTF-8" ) );
		return Base64.encodeToString( signature.sign(), Base64.NO_WRAP );
	}

	@Test
	public void signatureCheckedAndOneQueryAtATime() throws Exception
	{
		String food = "{\"productId\":\"food\",\"purchaseToken\":\"1\"}", toy = "{\"productId\":\"toy\",\"purchaseToken\":\"2\"}";
		PlayBillingService play = CatActivityStart.registerPlay();
		play.addPurchase( food, sign( food ) );
		// The toy purchase carries food's signature, so verification against toy's JSON fails.
		play.addPurchase( toy, sign( food ) );
		Activity activity = Robolectric.setupActivity( Activity.class );
		IabHelper helper = new IabHelper( activity, Base64.encodeToString( keys.getPublic().getEncoded(), 0 ) );
		helper.startSetup( r -> last = r );
		waitFor( () -> last != null && last.isSuccess() );

		helper.queryInventoryAsync( ( r, inv ) -> inventory = inv );
		// This query is issued before the first completes, so the test expects IABHELPER_BUSY.
		helper.queryInventoryAsync( ( r, inv ) -> last = r );
		waitFor( () -> inventory != null && last.getResponse() == IabHelper.IABHELPER_BUSY );
		assertNotNull( inventory.getPurchase( "food" ) );
		assertNull( inventory.getPurchase( "toy" ) ); // its signature is food's

		String cat = "{\"productId\":\"cat\",\"purchaseToken\":\"3\"}";
		// The first round signs cat's own JSON and should succeed. The second uses food's
		// signature over cat's data and should fail.
		for ( String signature : new String[] { sign( cat ), sign( food ) } ) {
			last = null;
			helper.launchPurchaseFlow( activity, "cat", "inapp", 7, ( r, p ) -> last = r, "" );
			// handleActivityResult is retried until it returns true for request code 7, which
			// matches the code passed at launch.
			waitFor( () -> helper.handleActivityResult( 7, Activity.RESULT_OK,
					new Intent().putExtra( "INAPP_PURCHASE_DATA", cat ).putExtra( "INAPP_DATA_SIGNATURE", signature ) ) );
			// SHA1withRSA signing is deterministic, so re-signing cat reproduces the valid
			// signature for comparison.
			assertEquals( signature.equals( sign( cat ) ), last.isSuccess() );
		}
	}
}
