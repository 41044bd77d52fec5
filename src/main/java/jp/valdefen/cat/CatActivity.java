/*
 * Hosts a Unity player inside an Android activity, along with a banner ad, an interstitial ad, a
 * screen wake lock, an options menu with one quit entry, and in-app billing. onCreate builds the
 * Unity view hidden behind a splash image. It reveals the view when the banner finishes loading or
 * fails, or after five seconds. A purchase starts at inappbillingStart, which queries the
 * inventory. Owned consumables are offered for recovery by consuming them; otherwise a terms
 * dialog launches the purchase flow, and consumed items are reported to Unity's "ItemShop" object.
 * The ad-remover item is never consumed, and buying it turns ads off in Config.
 */
package jp.valdefen.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

////////////////////////////////////////////////////////////////////////////////
/**
 * the class CatActivity
 */
public class CatActivity extends Activity
{
	/*---------- 定数 ----------*/
	private final static String TAG = "CatActivity";

	private final static String ADMOB_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_ID";
	
	/**
	 * Milliseconds a held MENU key must exceed, measured from the stored key-down time, before
	 * onKeyDown reports the key as consumed.
	 */
	private final static long LONG_PRESS_TIME = 200;
	private final static int MENU_ID_APP_END = Menu.FIRST;
	
	public static final int REQUEST_SHOW_ITEM_LIST = 10;

	/**
	 * Options menu entries. The static block gives each constant an id and an icon, and the id
	 * also indexes the OptionsMenuLabels string array.
	 */
	private enum EOptionsMenu
	{
		QUIT,
	}

	/*---------- フィールド ----------*/
	private static Activity act = null;
	/**
	 * Its view fills R.id.UnityLayout, and it is paused and resumed together with the activity
	 * lifecycle.
	 */
	public  UnityPlayer mUnityPlayer;
	/**
	 * Screen-bright wake lock, made non-reference-counted so that the acquire calls in both
	 * onStart and onResume are undone by a single release.
	 */
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager keyGuardMng;
	private BroadcastReceiver receiver;
	private Config config;
	private AdView mAdView;
	private InterstitialAd interstitial;
	/**
	 * Holds the last visibility requested through enabledAd, or the value read from Config in
	 * onCreate.
	 */
	private boolean enableAdView = true;
	/**
	 * Timestamp of the MENU key-down in the current press, where 0 means no press is in progress.
	 * It is static, so it is shared across instances and reset by onKeyUp.
	 */
	private static long timer = 0;
	private Handler handler = new Handler();
	private String itemId = "";
	/**
	 * Counts failed consume attempts. It is reset in initBilling and inappbillingStart, and shared
	 * by every purchase consumed after a reset.
	 */
	private int consumptionRetry = 0;
	private int depositRetry = 0;
	private TextView purchaseStatusText;
	/**
	 * Id of the last item added in onCreateOptionsMenu, looked up again in onPrepareOptionsMenu.
	 * With only QUIT defined it is 0.
	 */
	private int menuID;

	// In-app billing v3
	private IabHelper        mBillingHelper   = null;
	/**
	 * SKU requested by the last inappbillingStart call. The purchase flow uses it, and so does the
	 * already-owned branch of mPurchaseFinishedListener.
	 */
	private String mCurrentBillingItemId = "";
	
	/**
	 * Owned consumables found by the last inventory query, with the ad remover left out. It is
	 * cleared at each billing start and right after their consumption is queued.
	 */
	ArrayList< Purchase > mPurchaseList = new ArrayList< Purchase >();

	// 消費APIのリトライ上限
	private static int      IABV3_API_RETRY_LIMIT   = 3;

	/*---------- メニュー ----------*/
	private static final EnumMap< EOptionsMenu, Integer > OPTIONS_MENU_ID = new EnumMap< EOptionsMenu, Integer >( EOptionsMenu.class );
	private static final EnumMap< EOptionsMenu, Integer > OPTIONS_MENU_ICON = new EnumMap< EOptionsMenu, Integer >( EOptionsMenu.class );
	private static final HashMap< Integer, EOptionsMenu > OPTIONS_MENU_VALUE = new HashMap< Integer, EOptionsMenu >(); // IDから逆引きするためのテーブル
	
	/**
	 * Ids count up from 0 in enum order, so QUIT gets 0 and reads labels[0]. Adding a constant
	 * needs a matching label at the next index of OptionsMenuLabels.
	 */
	static
	{
		int id = 0;

		// メニューのIDを設定
		OPTIONS_MENU_ID.put( EOptionsMenu.QUIT, id++ );

		OPTIONS_MENU_ICON.put( EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel );

		// IDから逆引きするためのテーブルを構築
		for( EOptionsMenu value : EOptionsMenu.values() )
		{
			// The reverse table lets onOptionsItemSelected turn a clicked item id back into its
			// enum. A duplicate id would overwrite the earlier entry.
			OPTIONS_MENU_VALUE.put( OPTIONS_MENU_ID.get( value ), value );
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * set admob visibility
	 * @param enabled
	 */
	private void enabledAd( final boolean enabled )
	{
		enableAdView = enabled;
		// The field changes at once on the caller's thread. The view change is posted through the
		// handler created along with the activity, so billing callbacks can call this method too.
		handler.post( new Runnable() {
			@Override
			public void run() {
				if ( enabled  ) {
					 mAdView.setVisibility( View.VISIBLE );
				} else {
					 mAdView.setVisibility( View.INVISIBLE );
				}
			}
		} );
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		act = this;
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main );
	
		// Keeps the screen on while the window is visible, independently of the wake lock and of
		// screen lock mode.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		config = new Config( getApplicationContext() );

		PowerManager pm = (PowerManager) getSystemService( POWER_SERVICE );
		mWakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName() );
		mWakeLock.setReferenceCounted( false );

		AppHelper.init( this );
		AppHelper.setConfig( config );
		KumaInstallChecker.Init( this );
		KumaApiHelper.init( this );
	
		mUnityPlayer = new UnityPlayer( this );
		// Reads gles_mode from Unity's settings, falling back to 1 when the key is absent.
		int glesMode = mUnityPlayer.getSettings().getInt( "gles_mode", 1 );
		boolean trueColor8888 = false;
		mUnityPlayer.init( glesMode, trueColor8888 );
		FrameLayout layout = (FrameLayout) findViewById( R.id.UnityLayout );
		layout.addView( mUnityPlayer.getView(), new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

		// The view starts hidden so the splash image stays on screen until onViewUnity runs.
		mUnityPlayer.getView().setVisibility( View.INVISIBLE );
	
		// Billing is set up here so that mBillingHelper exists before checkInventory or
		// onActivityResult can use it.
		initBilling();

		mAdView = ( AdView ) findViewById( R.id.adView );
		// Both load success and load failure reveal Unity, so the splash goes away once the banner
		// request ends either way.
		mAdView.setAdListener( new AdListener() {
			@Override
			public void onAdLoaded() {
				onViewUnity();
			}

			@Override
			public void onAdFailedToLoad(int errorcode ) {
				onViewUnity();
			}

		});
		mAdView.loadAd( new AdRequest.Builder().build() );
		// 広告の読み込みが終わらなくても5秒後にUnityの画面を表示する
		Timer timer = new Timer();
		// Fallback after 5000 ms that runs on the Timer thread. It hops to the UI thread to change
		// views. If onViewUnity has already run, the check skips it; if both fire, the same
		// visibility is simply set again.
		timer.schedule( new TimerTask() {
			public void run() {
				if ( mUnityPlayer.getView().getVisibility() != View.VISIBLE ) {
					runOnUiThread( new Runnable() {
						public void run() {
							onViewUnity();
						}
					} );
				}
			}
		} , 5000);

		// Saved config decides the starting banner visibility, replacing the field's default of
		// true.
		enableAdView = config.getEnableAdView();
		if ( enableAdView  ) {
			 mAdView.setVisibility( View.VISIBLE );
		} else {
			 mAdView.setVisibility( View.INVISIBLE );
		}
		
        // Create an interstitial ad
        interstitial = new InterstitialAd( this );
        interstitial.setAdUnitId( ADMOB_INTERSTITIAL );

        // Create ad listener
        interstitial.setAdListener( new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d( "MY_TEST_LOG", "Did Receive Ad" );
                // Shows the interstitial as soon as it loads. Because loadAd is called only in
                // onCreate, this happens at most once per activity creation.
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {
                Log.d( "MY_TEST_LOG", "failed to receive ad (" + errorcode + ")" );
            }
        });

		// Create ad request
		interstitial.loadAd( new AdRequest.Builder().build() );
		
		purchaseStatusText = (TextView) findViewById( R.id.text_purchase_status );
		purchaseStatusText.setVisibility( View.GONE );

		AnalyticsHelper.init( this );
		HttpHelper.init( this, config );

		// Clears AppHelper.soundResume when the device is unlocked. This covers the case where
		// resumeUnitySound found the keyguard showing. It is registered in onResume and
		// unregistered in onPause.
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context context, final Intent intent )
			{
				//画面が点いたとき
				if( intent.getAction().equals( "android.intent.action.USER_PRESENT" ) )
				{
					if( AppHelper.soundResume == 1 )
					{
						AppHelper.soundResume = 0;
					}
				}
			}
		};
			
		keyGuardMng = ( KeyguardManager ) getSystemService( Context.KEYGUARD_SERVICE );

	}
	
	/**
	 * Swaps the splash for the Unity view. Its callers are the banner listener and the five-second
	 * timer, both on the UI thread.
	 */
	private void onViewUnity() {
		mUnityPlayer.getView().setVisibility( View.VISIBLE );
		ImageView splash = ( ImageView ) findViewById( R.id.splash );
		splash.setVisibility( View.GONE );
	}

    //////////////////////////////////////////////////////////////////////////////// 
    private void resumeUnitySound()
    {
        // Outside the keyguard, the pause flag set in onPause clears at once. Otherwise clearing
        // waits for the USER_PRESENT broadcast.
        if ( !keyGuardMng.inKeyguardRestrictedInputMode() ) {
            if ( AppHelper.soundResume == 1 ) {
                AppHelper.soundResume = 0;
            }
        } 
    
        IntentFilter filter = new IntentFilter();
        filter.addAction( "android.intent.action.USER_PRESENT" );
        // Each onResume registers the receiver once, and onPause unregisters it, keeping the two
        // calls paired.
        registerReceiver( receiver, filter );
    }
    
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy()
	{
		// Releases the wake lock and disposes billing before the platform tears down the activity.
		ReleaseWakeLock();
		disposeBilling();
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume()
	{
		super.onResume();

		// On every return to the foreground, runs the daily present check, resumes Unity and the
		// banner, restores the sound flag and takes the wake lock.
		HttpHelper.runDailyPresentChecker();
		mUnityPlayer.resume();
		mAdView.resume();
		resumeUnitySound();
		AcquireWakeLock();
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onPause()
	{
		// Unregisters the receiver that onResume registered. Setting soundResume to 1 marks that
		// the next resume or unlock should clear it.
		unregisterReceiver(receiver);
		AppHelper.soundResume = 1;
		ReleaseWakeLock();
		mUnityPlayer.pause();
		mAdView.pause();
		super.onPause();

		AnalyticsHelper.dispatch();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart also resumes Unity and takes the lock. Since the lock is not reference-counted,
		// the second acquire in onResume still needs only one release.
		mUnityPlayer.resume();
		AcquireWakeLock();
        AdRequest adRequest = new AdRequest.Builder().build();
		// Requests a fresh banner on each start, in addition to the request made in onCreate.
		mAdView.loadAd( adRequest );
		
		AnalyticsHelper.trackPageView( "/start" );
		AnalyticsHelper.dispatch();
	}
	
	@Override
	protected void onStop()
	{
		ReleaseWakeLock();
		mUnityPlayer.pause();
		super.onStop();
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		mUnityPlayer.configurationChanged( newConfig );
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// BACK goes to Unity and other keys go to super. For MENU, the first key-down stores the
		// time and returns false. A repeat within 200 ms stores its own time and returns false. A
		// repeat arriving later than that returns true without updating the time. Example: a down
		// at 1000 stores 1000, a repeat at 1150 (150 ms) stores 1150, and a repeat at 1400 (250
		// ms) is consumed, as is every later repeat.
		boolean isConsumed = false;
		
		// Disable Unity Menu
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			isConsumed = mUnityPlayer.onKeyDown( keyCode, event );
		}
		else if ( keyCode == KeyEvent.KEYCODE_MENU )
		{
			if (timer == 0) {
				timer = System.currentTimeMillis();
			} else {
				if ( (System.currentTimeMillis() - timer) > LONG_PRESS_TIME ) {
					isConsumed = true;
				} else {
					timer = System.currentTimeMillis();
				}
			}
		}
		else
		{
			return( super.onKeyDown( keyCode, event ) );
		}
			
		return( isConsumed );
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		// タイマーリセット
		if( keyCode == KeyEvent.KEYCODE_MENU )
		{
			// Resetting to 0 makes the next MENU press start a fresh measurement.
			timer = 0;
		}
		
		// BACK key-up goes to Unity, matching how onKeyDown routes BACK key-down.
		return ( keyCode == KeyEvent.KEYCODE_BACK ) ? mUnityPlayer.onKeyUp( keyCode, event ) : super.onKeyUp( keyCode, event );
	}
	
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Labels are indexed by menu id, so the array needs an entry for every id in
		// OPTIONS_MENU_ID.
		String[] labels = getResources().getStringArray( R.array.OptionsMenuLabels );
		int id;
	
		for( EOptionsMenu v : EOptionsMenu.values() )
		{
			id = OPTIONS_MENU_ID.get( v );
			menuID = id;
			MenuItem item = menu.add( Menu.NONE, id, Menu.NONE, labels[id] );
			item.setIcon( OPTIONS_MENU_ICON.get( v ) );
		}

		return super.onCreateOptionsMenu( menu );
	}

	//////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item = menu.findItem( menuID ); 
		// Each time the menu is shown, the title is replaced with menu_quit_app, whatever label
		// was used at creation.
		item.setTitle( getString( R.string.menu_quit_app ) );
	
		return true;
	}

	/**
	 * Invoked when the user selects an item from the Menu
	 * @param item the Menu entry which was selected
	 * @return true if the Menu item was legit (and we consumed it), false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// QUIT moves the whole task to the background instead of finishing the activity. Any id
		// found in the table returns true, and other ids go to super.
		boolean ret = false;
		int id = item.getItemId();
		
		if( OPTIONS_MENU_VALUE.containsKey( id ) )
		{
			switch( OPTIONS_MENU_VALUE.get( id ) )
			{
				case QUIT: // アプリ終了
					moveTaskToBack( true );
				break;
			}
		
			ret = true;
		}
		else
		{
			ret = super.onOptionsItemSelected( item );
		}

		return( ret );
	}

    public void AcquireWakeLock()
    {
        // When screen lock mode is on, nothing is acquired and only FLAG_KEEP_SCREEN_ON keeps the
        // screen awake.
        if ( config.getScreenLockMode() ) {
        } else {
            if ( mWakeLock != null ) {
                mWakeLock.acquire();
            }
        }
    }

    public boolean ReleaseWakeLock()
    {
        boolean isReleased = false;
        
        // The isHeld check lets onPause, onStop and onDestroy all call this in turn. The return
        // value reports whether this call actually released the lock.
        if ( mWakeLock != null && mWakeLock.isHeld() ) {
            mWakeLock.release();
            isReleased = true;
        }
        
        return ( isReleased );
    }

    ////////////////////////////////////////////////////////////////////////////////
    /**
     * 初期化
     */
    private void initBilling()
    {
    	Log.d( TAG, "[IABV3] initBilling start" );

        String base64EncodedPublicKey64encoded = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        
        mBillingHelper = new IabHelper( this, base64EncodedPublicKey64encoded );

        // enable debug logging (for a production application, you should set this to false).
        mBillingHelper.enableDebugLogging( false );

        InAppBillingHelper.init( mBillingHelper, this );
        
        consumptionRetry = 0;
    	depositRetry = 0;
        
        // Start setup.
        mBillingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished( IabResult result )
            {
                if( !result.isSuccess() )
                {
                }
            }
        } );
    }

    //////////////////////////////////////////////////////////////////////////////// 
    /** 
     * 終了処理 
     */
    private void disposeBilling()
    {
    	// The null check and reset make a second call a no-op.
    	if ( mBillingHelper != null ) {
    		mBillingHelper.dispose();
    		mBillingHelper = null;
    	}
    }

    //////////////////////////////////////////////////////////////////////////////// 
    /** 
     * 各種課金処理のエントリーポイント 
     */
    public void inappbillingStart( String commodityCode )
    {
    	// Records the requested SKU, resets the retry counters and empties the list. The dialogs
    	// and the purchase itself come from mGotInventoryListener.
    	mCurrentBillingItemId = commodityCode;
    	
    	consumptionRetry = 0;
    	depositRetry = 0;
		
		mPurchaseList.clear();
		
		checkInventory();
    }

    public void checkAdsStateFromInventory() {
        // 広告が有効な場合のみ購入状態を確認
    	if ( config.getEnableAdView() ) {
            mBillingHelper.queryInventoryAsync( mAdsCheckListener );
    	}
    }
    
    public void checkInventory()
    {
    	mBillingHelper.queryInventoryAsync( mGotInventoryListener );
    }

    /**
     * 在庫照会の結果コールバック
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // A failed query does nothing. Every SKU in AppConsts.itemCodeId is checked. Owned ones
        // other than the ad remover lead to a recovery dialog that consumes them all. With none
        // owned, a terms dialog launches the purchase of mCurrentBillingItemId instead.
        public void onQueryInventoryFinished( IabResult result, Inventory inventory )
        {
            if( result.isFailure() )
            {
                return;
            }

            int itemCount = AppConsts.itemCodeId.length;
            boolean isExistPurchaseItems = false;
            mPurchaseList.clear();
            for ( int index = 0; index < itemCount; ++index ) {
            	Purchase purchase = inventory.getPurchase( AppConsts.itemCodeId[ index ] );
                if ( purchase != null ) {
                	// The ad remover stays owned and is never consumed. Requesting it again
                	// surfaces as response 7 in mPurchaseFinishedListener.
                	if ( !purchase.getSku().equals( AppConsts.ITEM_ID_ADS_REMOVER ) ) {
                		isExistPurchaseItems = true;
                		mPurchaseList.add( purchase );
                	}
                } 
            }
            
            if ( isExistPurchaseItems ) {
                // The dialog names only the first collected purchase, even when several will be
                // consumed.
                String productName = AppConsts.getProductNameById( 
                		mPurchaseList.get( 0 ).getSku(), CatActivity.this );
            	String message = String.format( getString( R.string.dialog_message_terms_recovery ), productName );
            	AlertDialog.Builder alertBuilder = new AlertDialog.Builder( CatActivity.this );
                alertBuilder.setTitle( R.string.dialog_title_terms_recovery );
                alertBuilder.setMessage( message );
                alertBuilder.setNegativeButton( R.string.dialog_button_cancel, null );
                alertBuilder.setNeutralButton( 
                		R.string.dialog_button_terms_conditions_check_contract, 
                		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse( getString( R.string.url_terms ) );
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity( i );
						}
					});
                alertBuilder.setPositiveButton( 
                		R.string.dialog_button_terms_conditions_continue, 
                		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for ( final Purchase p : mPurchaseList )
				        		{
					                // Each purchase gets its own posted consume. Because p is
					                // final per iteration, every runnable keeps its own purchase.
					                new Handler().post(new Runnable() {
					                    public void run() {
					                        mBillingHelper.consumeAsync( p, mConsumeFinishedListener );
					                    }
					                });
				        		}
				        		// Clearing here is safe for the queued runnables because each
				        		// already holds its purchase.
				        		mPurchaseList.clear();
							}
						});
		    	AlertDialog alertDialog = alertBuilder.create();
		    	alertDialog.show();
		    	
            } else {
	            // Unlike the recovery branch, the product name comes from
	            // InAppBillingHelper.productName rather than from mCurrentBillingItemId.
	            String productName = InAppBillingHelper.productName;
	        	String message = String.format( getString( R.string.dialog_message_terms_conditions ), productName );
	        	AlertDialog.Builder alertBuilder = new AlertDialog.Builder( CatActivity.this );
	            alertBuilder.setTitle( R.string.dialog_title_terms_conditions );
	            alertBuilder.setMessage( message );
	            alertBuilder.setNegativeButton( R.string.dialog_button_cancel, null );
	            alertBuilder.setNeutralButton( 
	            		R.string.dialog_button_terms_conditions_check_contract, 
	            		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse( getString( R.string.url_terms ) );
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity( i );
							}
						});
	            alertBuilder.setPositiveButton( 
	            		R.string.dialog_button_terms_conditions_continue, 
	            		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Uses request code 10001. The flow's result arrives in
								// onActivityResult, which hands it to mBillingHelper, and that in
								// turn calls mPurchaseFinishedListener.
								new Handler().post(new Runnable() {
				                    public void run() {
				                    	// launch the purchase UI flow
				                        // the purchaseFinishedListener will be called when the UI flow
				                        //     completes.
				                        mBillingHelper.launchPurchaseFlow(
				                        		CatActivity.this, mCurrentBillingItemId, 
				                        		"inapp", 10001, 
				                        		mPurchaseFinishedListener, "" );
				                    }
				                });
							}
						});
		    	AlertDialog alertDialog = alertBuilder.create();
		    	alertDialog.show();
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished( IabResult result, Purchase purchase )
        {
            // On failure, only response 7 for the ad remover is handled. It turns ads off if still
            // on, notifies Unity and shows the already-bought dialog. Every failure calls
            // flagEndAsync before returning.
            if ( result.isFailure() ) 
            {
                switch ( result.getResponse() )
                {
                case 7: // ITEM_ALREADY_OWNED (広告削除がすでに購入されている状態)
                    if ( mCurrentBillingItemId.equals( AppConsts.ITEM_ID_ADS_REMOVER ) ) {
	                    if ( config.getEnableAdView() ) {
	                        // 広告を無効に
		                    config.setEnableAdView( false );
	                        enabledAd( false );
	                        UnityPlayer.UnitySendMessage( "ItemShop", "buyItem", mCurrentBillingItemId );
	                    }
	            	    new AlertDialog.Builder( CatActivity.this )
	            	        .setTitle( R.string.dialog_title_terms_conditions )
	            	        .setMessage( R.string.dialog_message_already_bought )
	            	        .setPositiveButton( R.string.dialog_button_ok, null )
	            	        .create().show();
                    }
                    break;
     
                default:
                	break;
                }
                mBillingHelper.flagEndAsync();
                return;
            }

            // The ad remover is kept rather than consumed. Analytics are tracked only while ads
            // were still on, so a repeat purchase is not counted twice. Other items are consumed,
            // and Unity is told in mConsumeFinishedListener.
            String itemId = purchase.getSku();
            if ( itemId.equals( AppConsts.ITEM_ID_ADS_REMOVER ) ) {
	            if ( config.getEnableAdView() ) {
		        	AnalyticsHelper.trackPageView( "/buy/" + itemId );
	            }
	            // 広告を無効に
	            config.setEnableAdView( false );
	            enabledAd( false );
	            UnityPlayer.UnitySendMessage( "ItemShop", "buyItem", itemId );
            } else {
                // こちらはpurchaseに成功（課金された瞬間）なので、消費のみ実施する
                new Handler().post(new Runnable() {
                    public void run() {
                        mBillingHelper.consumeAsync( purchase, mConsumeFinishedListener );
                    }
                });
            }
        }
    };
        
    /**
     * コンシュームの結果コールバック
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished( Purchase purchase, IabResult result )
        {
            // On success for any item but the ad remover, this tracks the purchase, shows a toast
            // and tells Unity. Response 8 shows a delay dialog without retrying. Other failures
            // retry while the count stays below 3. Example: failures raise the count to 1 and then
            // 2, each time retrying; the third failure reaches 3 and shows the error dialog.
            if( result.isSuccess() )
            {
                String itemId = purchase.getSku();
                if ( itemId.equals( AppConsts.ITEM_ID_ADS_REMOVER ) ) {
                } else {
	            	AnalyticsHelper.trackPageView( "/buy/" + itemId );
		            String productName = AppConsts.getProductNameById( 
		        			purchase.getSku(), CatActivity.this );
		    		// A null product name falls back to the default notification text.
		    		String message = productName != null ?
		    				String.format( getString( R.string.notification_purchase_item ),
		        						productName )
		        				:	
		    					          getString( R.string.notification_purchase_item_default );
		    		Toast.makeText( CatActivity.this, message, Toast.LENGTH_LONG ).show();
	            	UnityPlayer.UnitySendMessage("ItemShop", "buyItem", itemId);
                }
            }
            else if( result.getResponse() == 8 ) {
            	new AlertDialog.Builder( CatActivity.this )
            	    .setTitle( R.string.network_error )
            	    .setMessage( R.string.network_purchase_delay )
            	    .setPositiveButton( R.string.dialog_button_ok, null )
            	    .create().show();
            } else {
                consumptionRetry++;
                if ( consumptionRetry < IABV3_API_RETRY_LIMIT && purchase != null ) {
                	new Handler().post(new Runnable() {
	                    public void run() {
	                        mBillingHelper.consumeAsync( purchase, mConsumeFinishedListener );
	                    }
	                });
        		} else {
                	new AlertDialog.Builder( CatActivity.this )
                	    .setTitle( R.string.network_error )
                	    .setMessage( R.string.network_error_occurred )
                	    .setPositiveButton( R.string.dialog_button_ok, null )
                	    .create().show();
        		}
            }
        }
    };

    /**
     * 広告削除消費の有無による処理
     */
    IabHelper.QueryInventoryFinishedListener mAdsCheckListener = new IabHelper.QueryInventoryFinishedListener()
    {
    	@Override
        public void onQueryInventoryFinished( IabResult result, Inventory inventory )
        {
            if( result.isFailure() )
            {
                return;
            }
            
            Purchase purchase = inventory.getPurchase( AppConsts.ITEM_ID_ADS_REMOVER );
            // Only hides the banner and leaves Config unchanged, so every later call to
            // checkAdsStateFromInventory queries again.
            if ( purchase != null ) {
            	if ( purchase.getSku().equals( AppConsts.ITEM_ID_ADS_REMOVER ) 
            			&& config.getEnableAdView() ) {
                    // 広告を無効に
                    enabledAd( false );
            	}
            } 
        }
    };
    
    /**
     * The billing helper sees every result first, and only results it does not handle go to super.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Pass on the activity result to the helper for handling
        if ( !mBillingHelper.handleActivityResult( requestCode, resultCode, data ) ) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

}
////////////////////////////////////////////////////////////////////////////////
