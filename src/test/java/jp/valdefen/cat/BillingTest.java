/*
 * Exercises the app's purchase handling under Robolectric. Each test launches CatActivity against
 * the registered Play billing service. It then drives purchases, consumes and inventory answers,
 * either through the activity's dialogs or by calling its listeners directly. Results are checked
 * through dialogs, toasts, banner visibility, stored settings and log lines counted by tag.
 */
package jp.valdefen.cat;

import static jp.valdefen.cat.CatActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayBillingService;

import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class BillingTest
{
	static final String FOOD = "jp.valdefen.cat.food", TOY = "jp.valdefen.cat.toy";
	static final IabResult OK = new IabResult( 0, "ok" );

	/**
	 * Field initializers run for each test in order, so the billing service is registered before
	 * the activity launches and binds to it.
	 */
	PlayBillingService play = CatActivityStart.registerPlay();
	CatActivity activity = launch().get();

	/**
	 * For example, json("a") gives {"productId":"a","purchaseToken":"t-a"}, which Purchase reads
	 * back as SKU a and token t-a.
	 */
	static String json( String sku ) { return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\"}"; }

	/**
	 * Makes the billing service report the SKU as owned and returns the matching Purchase.
	 */
	Purchase owned( String sku ) throws Exception
	{
		play.addPurchase( json( sku ), "unsigned" );
		return new Purchase( json( sku ), "unsigned" );
	}

	/**
	 * Waits until the action leaves a different latest dialog, so the action must open a new
	 * dialog or waitFor fails after about 5 s.
	 */
	static AlertDialog dialogAfter( Runnable action ) throws Exception
	{
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != before );
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click( AlertDialog dialog, int which )
	{
		dialog.getButton( which ).performClick();
		// Runs the work that the click handler posted before returning.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	static String message( AlertDialog dialog ) { return shadowOf( dialog ).getMessage().toString(); }

	/**
	 * The neutral button opens the terms page, and the positive button starts Play's screen with
	 * request code 10001. A result whose signature does not verify grants nothing to Unity.
	 */
	@Test
	public void termsDialogThenPurchaseScreenAndUnverifiedResultFails() throws Exception
	{
		InAppBillingHelper.productName = "Cat toy";
		AlertDialog terms = dialogAfter( () -> activity.inappbillingStart( TOY ) );
		assertTrue( message( terms ).contains( "Cat toy" ) );
		click( terms, DialogInterface.BUTTON_NEUTRAL );
		assertEquals( activity.getString( R.string.url_terms ), shadowOf( activity ).getNextStartedActivity().getDataString() );

		click( dialogAfter( () -> activity.inappbillingStart( TOY ) ), DialogInterface.BUTTON_POSITIVE );
		waitFor( () -> shadowOf( activity ).getLastIntentSenderRequest() != null );
		assertEquals( 10001, shadowOf( activity ).getLastIntentSenderRequest().requestCode );

		Intent result = new Intent().putExtra( "RESPONSE_CODE", 0 )
				.putExtra( "INAPP_PURCHASE_DATA", json( TOY ) ).putExtra( "INAPP_DATA_SIGNATURE", "forged" );
		activity.onActivityResult( 10001, Activity.RESULT_OK, result );
		dialogAfter( () -> activity.inappbillingStart( TOY ) ); // the helper takes the next query
		assertEquals( 0L, count( "Unity", "buyItem" ) );
	}

	/**
	 * Calling the listener directly skips the screen. The food is consumed at the service, so it
	 * no longer shows as owned, and is then granted with a toast and one page view.
	 */
	@Test
	public void consumableIsConsumedAndGranted() throws Exception
	{
		activity.mPurchaseFinishedListener.onIabPurchaseFinished( OK, owned( FOOD ) );
		waitFor( () -> count( "Unity", "buyItem(" + FOOD + ")" ) == 1 );
		assertEquals( "You received Cat food.", ShadowToast.getTextOfLatestToast() );
		assertTrue( play.getPurchases( 3, "", "inapp", null ).getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" ).isEmpty() );
		AnalyticsHelper.dispatch();
		assertEquals( 1L, count( "GoogleAnalyticsTracker", "/buy/" + FOOD ) );
	}

	@Test
	public void adsRemoverTurnsAdsOff() throws Exception
	{
		// Delivered twice: Unity gets buyItem both times, but only one /buy/ page view is
		// dispatched.
		Purchase remover = new Purchase( json( AppConsts.ITEM_ID_ADS_REMOVER ), "" );
		activity.mPurchaseFinishedListener.onIabPurchaseFinished( OK, remover );
		activity.mPurchaseFinishedListener.onIabPurchaseFinished( OK, remover );
		waitFor( () -> activity.findViewById( R.id.adView ).getVisibility() == View.INVISIBLE );
		assertFalse( config().getEnableAdView() );
		assertEquals( 2L, count( "Unity", "buyItem(" + AppConsts.ITEM_ID_ADS_REMOVER + ")" ) );
		AnalyticsHelper.dispatch();
		assertEquals( 1L, count( "GoogleAnalyticsTracker", "/buy/" ) );
	}

	@Test
	public void adsRemoverAlreadyOwnedShowsAlreadyBought() throws Exception
	{
		// The item is owned before the purchase starts, so confirming the terms shows the
		// already-bought dialog, turns ads off and grants the item once.
		owned( AppConsts.ITEM_ID_ADS_REMOVER );
		AlertDialog terms = dialogAfter( () -> activity.inappbillingStart( AppConsts.ITEM_ID_ADS_REMOVER ) );
		AlertDialog bought = dialogAfter( () -> click( terms, DialogInterface.BUTTON_POSITIVE ) );
		assertEquals( activity.getString( R.string.dialog_message_already_bought ), message( bought ) );
		assertFalse( config().getEnableAdView() );
		assertEquals( View.INVISIBLE, activity.findViewById( R.id.adView ).getVisibility() );
		assertEquals( 1L, count( "Unity", "buyItem(" + AppConsts.ITEM_ID_ADS_REMOVER + ")" ) );
	}

	@Test
	public void consumeFailuresRetryThenShowError() throws Exception
	{
		// Response 8 shows the purchase-delay message. Response 6 on a purchase the service owns
		// is retried until granted. Response 6 twice for the toy, which the service does not own,
		// ends with the network-error dialog.
		Purchase toy = new Purchase( json( TOY ), "" );
		assertEquals( activity.getString( R.string.network_purchase_delay ), message( dialogAfter( () ->
				activity.mConsumeFinishedListener.onConsumeFinished( toy, new IabResult( 8, "" ) ) ) ) );

		activity.mConsumeFinishedListener.onConsumeFinished( owned( FOOD ), new IabResult( 6, "" ) ); // retried
		waitFor( () -> count( "Unity", "buyItem(" + FOOD + ")" ) == 1 );

		activity.mConsumeFinishedListener.onConsumeFinished( toy, new IabResult( 6, "" ) );
		activity.mConsumeFinishedListener.onConsumeFinished( toy, new IabResult( 6, "" ) );
		assertEquals( activity.getString( R.string.network_error_occurred ), message( ShadowAlertDialog.getLatestAlertDialog() ) );
	}

	@Test
	public void leftoversRecoveredOnContinue() throws Exception
	{
		// The recovery dialog lists the leftover items starting with food; continuing grants food
		// and toy but never the ads remover.
		Inventory inventory = new Inventory();
		inventory.addPurchase( owned( TOY ) );
		inventory.addPurchase( owned( FOOD ) );
		inventory.addPurchase( owned( AppConsts.ITEM_ID_ADS_REMOVER ) );
		AlertDialog recovery = dialogAfter( () -> activity.mGotInventoryListener.onQueryInventoryFinished( OK, inventory ) );
		assertTrue( message( recovery ).startsWith( "Cat food " ) );
		click( recovery, DialogInterface.BUTTON_POSITIVE );
		waitFor( () -> count( "Unity", "buyItem(" + FOOD + ")" ) + count( "Unity", "buyItem(" + TOY + ")" ) == 2 );
		assertEquals( 0L, count( "Unity", "buyItem(" + AppConsts.ITEM_ID_ADS_REMOVER ) );
	}

	@Test
	public void ownedAdsRemoverHidesBannerOnly() throws Exception
	{
		// The ads check hides the banner but leaves the stored setting on.
		Inventory inventory = new Inventory();
		inventory.addPurchase( new Purchase( json( AppConsts.ITEM_ID_ADS_REMOVER ), "" ) );
		activity.mAdsCheckListener.onQueryInventoryFinished( OK, inventory );
		waitFor( () -> activity.findViewById( R.id.adView ).getVisibility() == View.INVISIBLE );
		assertTrue( config().getEnableAdView() );
	}
}
