/*
 * Drives in-app billing through Google Play's bound billing service. startSetup binds the service
 * and stores it once in-app billing is reported as supported. Query, purchase and consume calls
 * then queue their service calls on one worker thread, and deliver posts each result back to the
 * main thread by listener type. Only one query or purchase may be pending at a time:
 * flagStartAsync claims mAsyncOperation, and deliver or handleActivityResult releases it. A
 * purchase leaves through Play's own screen and comes back through handleActivityResult, so the
 * activity must forward its results there.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app billing v3 through Google Play's billing service. Service calls run one after another
 * off the UI thread; listeners are called on the UI thread. One query or purchase runs at a time.
 */
public class IabHelper
{
	private final static String TAG = "IabHelper";

	/**
	 * Non-negative codes come from the billing service; the negative ones are raised by this
	 * helper itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0, BILLING_RESPONSE_RESULT_USER_CANCELED = 1,
			BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3, IABHELPER_REMOTE_EXCEPTION = -1001,
			IABHELPER_BAD_RESPONSE = -1002, IABHELPER_VERIFICATION_FAILED = -1003,
			IABHELPER_SEND_INTENT_FAILED = -1004, IABHELPER_BUSY = -1009;

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished( IabResult result ); }

	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished( IabResult result, Inventory inv ); }

	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished( IabResult result, Purchase info ); }

	public interface OnConsumeFinishedListener { void onConsumeFinished( Purchase purchase, IabResult result ); }

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posts to the main looper, so listeners and startIntentSenderForResult run on the UI thread.
	 */
	private final Handler mHandler = new Handler( Looper.getMainLooper() );
	/**
	 * A single thread runs the queued service calls one at a time, in the order they were
	 * submitted.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private boolean mDebugLog = false;
	/**
	 * Volatile because it is written and read on different threads: the worker, the binder
	 * callback and the caller of dispose.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Holds the name of the pending query or purchase, or null when none is pending; guarded by
	 * this object's lock.
	 */
	private String mAsyncOperation = null;
	/**
	 * mRequestCode and mPurchaseListener identify the one purchase flow whose result
	 * handleActivityResult may take.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper( Context ctx, String base64PublicKey )
	{
		// Keeps the application context, so the bound service is not tied to the activity that was
		// passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging( boolean enable ) { mDebugLog = enable; }

	// binds Play's billing service and asks whether it supports in-app items
	public void startSetup( final OnIabSetupFinishedListener listener )
	{
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected( ComponentName name ) {
				mService = null;
			}

			@Override
			public void onServiceConnected( ComponentName name, IBinder service ) {
				final IInAppBillingService billing = IInAppBillingService.Stub.asInterface( service );
				mExecutor.execute( new Runnable() {
					public void run() {
						// The response stays at billing-unavailable when the binder yields no
						// interface.
						int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
						try {
							if ( billing != null ) {
								response = billing.isBillingSupported( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP );
							}
						} catch ( Exception e ) {
							response = IABHELPER_REMOTE_EXCEPTION;
						}
						// Only a supported service is kept. Otherwise service() keeps throwing,
						// and later calls fail with IABHELPER_REMOTE_EXCEPTION.
						if ( response == BILLING_RESPONSE_RESULT_OK ) {
							mService = billing;
						}
						deliver( listener, new IabResult( response, "setup" ), null, null );
					}
				} );
			}
		};
		Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		intent.setPackage( "com.android.vending" );
		// When binding is refused, the connection is dropped so that dispose does not try to
		// unbind it.
		if ( !mContext.bindService( intent, mServiceConn, Context.BIND_AUTO_CREATE ) ) {
			mServiceConn = null;
			deliver( listener, new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service" ), null, null );
		}
	}

	/**
	 * After this call, nothing that queues work on the executor may be called, because a shut-down
	 * executor rejects new tasks.
	 */
	public void dispose()
	{
		if ( mServiceConn != null ) {
			mContext.unbindService( mServiceConn );
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
		mExecutor.shutdown();
	}

	// reads the owned items; a purchase whose signature does not verify is left out
	public void queryInventoryAsync( final QueryInventoryFinishedListener listener )
	{
		// When busy, this returns at once with IABHELPER_BUSY and leaves the running operation's
		// claim in place.
		if ( !flagStartAsync( "queryInventory", listener ) ) {
			return;
		}
		mExecutor.execute( new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					Bundle owned = service().getPurchases( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null );
					int response = owned.getInt( "RESPONSE_CODE" );
					ArrayList< String > data = owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
					ArrayList< String > signatures = owned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
					// The response code is checked first, so a failed answer never reads the
					// lists. The two lists are matched by index, one signature for each purchase
					// JSON.
					for ( int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); ++i ) {
						if ( verifyPurchase( mSignatureBase64, data.get( i ), signatures.get( i ) ) ) {
							inventory.addPurchase( new Purchase( data.get( i ), signatures.get( i ) ) );
						} else {
							Log.w( TAG, "purchase signature does not verify: left out" );
						}
					}
					result = new IabResult( response, "inventory" );
				} catch ( Exception e ) {
					result = new IabResult( IABHELPER_REMOTE_EXCEPTION, "inventory: " + e );
				}
				deliver( listener, result, inventory, null );
			}
		} );
	}

	// starts Play's purchase screen, whose answer comes back through handleActivityResult
	public void launchPurchaseFlow( final Activity act, final String sku, final String itemType, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData )
	{
		if ( !flagStartAsync( "launchPurchaseFlow", listener ) ) {
			return;
		}
		mExecutor.execute( new Runnable() {
			public void run() {
				final Bundle buy;
				try {
					// The buy intent is fetched on the worker thread, but the purchase screen is
					// started from the main thread below.
					buy = service().getBuyIntent( API_VERSION, mContext.getPackageName(), sku, itemType, extraData );
				} catch ( Exception e ) {
					// Delivering to a purchase listener also ends the pending operation, so a new
					// purchase may start.
					deliver( listener, new IabResult( IABHELPER_REMOTE_EXCEPTION, "buy intent: " + e ), null, null );
					return;
				}
				mHandler.post( new Runnable() {
					public void run() {
						int response = buy.getInt( "RESPONSE_CODE" );
						PendingIntent pendingIntent = buy.getParcelable( "BUY_INTENT" );
						if ( response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null ) {
							deliver( listener, new IabResult( response, "buy intent" ), null, null );
							return;
						}
						// Set before the screen starts, so the result that comes back can be
						// matched to this flow.
						mRequestCode = requestCode;
						mPurchaseListener = listener;
						try {
							act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
						} catch ( IntentSender.SendIntentException e ) {
							// Cleared so that a later activity result with the same request code
							// is not taken.
							mPurchaseListener = null;
							deliver( listener, new IabResult( IABHELPER_SEND_INTENT_FAILED, "send intent" ), null, null );
						}
					}
				} );
			}
		} );
	}

	// true when the result belongs to the purchase flow, which then ends
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		// A different request code, or no pending flow, is left for the caller to handle.
		if ( requestCode != mRequestCode || mPurchaseListener == null ) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Ended here directly because this path calls the listener itself instead of going through
		// deliver.
		flagEndAsync();
		// A missing RESPONSE_CODE extra counts as success. For example, resultCode RESULT_CANCELED
		// with no extra gives 0 here, and the next step turns that into
		// BILLING_RESPONSE_RESULT_USER_CANCELED (1).
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra( "RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK );
		if ( resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK ) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		Purchase purchase = null;
		if ( response == BILLING_RESPONSE_RESULT_OK ) {
			String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
			String signature = data.getStringExtra( "INAPP_DATA_SIGNATURE" );
			try {
				// A purchase whose signature does not verify is reported as failed and is never
				// passed on.
				if ( !verifyPurchase( mSignatureBase64, purchaseData, signature ) ) {
					response = IABHELPER_VERIFICATION_FAILED;
				} else {
					purchase = new Purchase( purchaseData, signature );
				}
			} catch ( Exception e ) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		// The listener is called directly here, not posted through mHandler as deliver does.
		listener.onIabPurchaseFinished( new IabResult( response, "purchase" ), purchase );
		return true;
	}

	// consumes are queued, so several started at once all run, one after another
	public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener )
	{
		// Consumes take no async claim, so they run alongside a pending query or purchase, in
		// queue order.
		mExecutor.execute( new Runnable() {
			public void run() {
				int response;
				try {
					// Fails as IABHELPER_REMOTE_EXCEPTION when setup has not stored a service.
					response = service().consumePurchase( API_VERSION, mContext.getPackageName(), purchase.getToken() );
				} catch ( Exception e ) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				deliver( listener, new IabResult( response, "consume " + purchase.getSku() ), null, purchase );
			}
		} );
	}

	// ends the pending query or purchase, so that the next one may start
	public synchronized void flagEndAsync()
	{
		mAsyncOperation = null;
	}

	private synchronized boolean flagStartAsync( String operation, Object listener )
	{
		// Runs with the lock held and may be called from any thread; the busy result is posted,
		// not delivered inline.
		if ( mAsyncOperation != null ) {
			deliver( listener, new IabResult( IABHELPER_BUSY, operation + ": " + mAsyncOperation + " is in progress" ), null, null );
			return false;
		}
		mAsyncOperation = operation;
		return true;
	}

	private IInAppBillingService service()
	{
		// Read once into a local, so a disconnect between the null check and the use cannot null
		// it.
		IInAppBillingService service = mService;
		if ( service == null ) {
			throw new IllegalStateException( "billing is not set up" );
		}
		return service;
	}

	// calls the listener on the UI thread; a finished query or purchase ends the pending operation
	private void deliver( final Object listener, final IabResult result, final Inventory inventory, final Purchase purchase )
	{
		// Failures are always logged; successes are logged only when debug logging is on.
		if ( mDebugLog || result.isFailure() ) {
			Log.d( TAG, result.toString() );
		}
		mHandler.post( new Runnable() {
			public void run() {
				if ( listener instanceof OnIabSetupFinishedListener ) {
					( (OnIabSetupFinishedListener) listener ).onIabSetupFinished( result );
				} else if ( listener instanceof QueryInventoryFinishedListener ) {
					// A busy answer goes to a caller that never got the claim, so releasing the
					// claim here would free another operation's claim.
					if ( result.getResponse() != IABHELPER_BUSY ) flagEndAsync();
					( (QueryInventoryFinishedListener) listener ).onQueryInventoryFinished( result, inventory );
				} else if ( listener instanceof OnIabPurchaseFinishedListener ) {
					// Purchase results sent through here always carry no Purchase; a verified
					// purchase comes only from handleActivityResult.
					if ( result.getResponse() != IABHELPER_BUSY ) flagEndAsync();
					( (OnIabPurchaseFinishedListener) listener ).onIabPurchaseFinished( result, null );
				} else if ( listener instanceof OnConsumeFinishedListener ) {
					( (OnConsumeFinishedListener) listener ).onConsumeFinished( purchase, result );
				}
			}
		} );
	}

	// true when signature is base64PublicKey's SHA1withRSA signature of signedData
	static boolean verifyPurchase( String base64PublicKey, String signedData, String signature )
	{
		// Any failure, such as bad base64, a malformed key or null data, returns false rather than
		// throwing.
		try {
			PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic(
					new X509EncodedKeySpec( Base64.decode( base64PublicKey, Base64.DEFAULT ) ) );
			Signature sig = Signature.getInstance( "SHA1withRSA" );
			sig.initVerify( key );
			// The signed bytes are the purchase JSON in UTF-8, exactly as it was received.
			sig.update( signedData.getBytes( "UTF-8" ) );
			return sig.verify( Base64.decode( signature, Base64.DEFAULT ) );
		} catch ( Exception e ) {
			Log.w( TAG, "signature check failed: " + e );
			return false;
		}
	}
}
