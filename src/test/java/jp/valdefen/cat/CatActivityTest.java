/*
 * Checks CatActivity's lifecycle behaviour under Robolectric: the layout after launch, the banner
 * setting, the wake lock and billing binding, the sound-resume flag, key and menu handling,
 * configuration changes, analytics, and the daily present check against a local HTTP server. Its
 * static helpers launch, waitFor, count and config are shared with BillingTest, which imports
 * them.
 */
package jp.valdefen.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith( RobolectricTestRunner.class )
public class CatActivityTest
{
	/**
	 * Runs before each test, so launch always finds the Play billing service to bind.
	 */
	@Before
	public void registerPlay() { CatActivityStart.registerPlay(); }

	/**
	 * setup drives the activity through create, start and resume before returning.
	 */
	static ActivityController< CatActivity > launch() { return Robolectric.buildActivity( CatActivity.class ).setup(); }

	/** Lets background work and the main looper run until done says so (5 s at most). */
	public static void waitFor( Callable< Boolean > done ) throws Exception
	{
		// Allows up to 500 rounds of 10 ms, about 5 s, before assertTrue fails the test; each
		// round idles the main looper so posted work can finish.
		for ( int i = 0; !done.call(); ++i ) {
			assertTrue( i < 500 );
			Thread.sleep( 10 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
	}

	static long count( String tag, String text )
	{
		// Counts log entries under the tag whose message contains the text, so "buyItem" also
		// matches every "buyItem(...)" line.
		return ShadowLog.getLogsForTag( tag ).stream().filter( item -> item.msg.contains( text ) ).count();
	}

	/**
	 * A fresh Config reads the same preferences file the app writes.
	 */
	static Config config() { return new Config( RuntimeEnvironment.getApplication() ); }

	/**
	 * After setup, the Unity view sits in its layout and shows, the splash and purchase status are
	 * gone, and the screen is kept on.
	 */
	@Test
	public void launchShowsUnityOnceTheBannerAnswers()
	{
		CatActivity activity = launch().get();
		assertSame( activity.findViewById( R.id.UnityLayout ), activity.mUnityPlayer.getParent() );
		assertEquals( View.VISIBLE, activity.mUnityPlayer.getVisibility() );
		assertEquals( View.GONE, activity.findViewById( R.id.splash ).getVisibility() );
		assertEquals( View.GONE, activity.findViewById( R.id.text_purchase_status ).getVisibility() );
		assertTrue( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
	}

	@Test
	public void bannerFollowsStoredSettingAcrossRestart()
	{
		assertEquals( View.VISIBLE, launch().get().findViewById( R.id.adView ).getVisibility() );
		config().setEnableAdView( false );
		// The second launch reads the stored false and hides the banner while keeping its space.
		assertEquals( View.INVISIBLE, launch().get().findViewById( R.id.adView ).getVisibility() );
	}

	@Test
	public void interstitialShownWhenLoaded()
	{
		launch();
		assertEquals( 1L, count( "InterstitialAd", "show" ) );
	}

	@Test
	public void wakeLockAndBillingFollowLifecycle()
	{
		// The wake lock is held only while resumed. Destroy unbinds one service connection, and
		// with screen-lock mode stored as true a new launch holds no lock.
		ActivityController< CatActivity > controller = launch();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue( lock.isHeld() );
		controller.pause();
		assertFalse( lock.isHeld() );
		assertEquals( 1L, count( "Unity", "pause" ) );
		controller.resume();
		assertTrue( lock.isHeld() );
		controller.pause().stop().destroy();
		assertFalse( lock.isHeld() );
		assertEquals( 1, shadowOf( RuntimeEnvironment.getApplication() ).getUnboundServiceConnections().size() );

		RuntimeEnvironment.getApplication().getSharedPreferences( Config.PREFS_NAME, 0 ).edit()
				.putBoolean( Config.KEY_SCREEN_LOCK_MODE, true ).commit();
		launch();
		assertFalse( ShadowPowerManager.getLatestWakeLock().isHeld() );
	}

	@Test
	public void soundResumeClearedWhenUnlocked()
	{
		ActivityController< CatActivity > controller = launch();
		controller.pause();
		assertEquals( 1, AppHelper.soundResume );
		controller.resume();
		assertEquals( 0, AppHelper.soundResume );

		// With input restricted by the keyguard, resume leaves the flag at 1 until a user-present
		// broadcast clears it.
		shadowOf( (KeyguardManager) controller.get().getSystemService( Context.KEYGUARD_SERVICE ) ).setinRestrictedInputMode( true );
		controller.pause().resume();
		assertEquals( 1, AppHelper.soundResume );
		controller.get().sendBroadcast( new Intent( Intent.ACTION_USER_PRESENT ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( 0, AppHelper.soundResume );
	}

	@Test
	public void backGoesToUnityAndHeldMenuIsConsumed() throws Exception
	{
		CatActivity activity = launch().get();
		assertTrue( activity.onKeyDown( KeyEvent.KEYCODE_BACK, null ) );
		assertTrue( activity.onKeyUp( KeyEvent.KEYCODE_BACK, null ) );
		assertEquals( 1L, count( "Unity", "onKeyDown 4" ) );
		assertEquals( 1L, count( "Unity", "onKeyUp 4" ) );

		// A first menu press returns false. After 250 ms the held press returns true, and key up
		// resets it so the next press is false again.
		assertFalse( activity.onKeyDown( KeyEvent.KEYCODE_MENU, null ) );
		Thread.sleep( 250 );
		assertTrue( activity.onKeyDown( KeyEvent.KEYCODE_MENU, null ) );
		activity.onKeyUp( KeyEvent.KEYCODE_MENU, null );
		assertFalse( activity.onKeyDown( KeyEvent.KEYCODE_MENU, null ) );
	}

	@Test
	public void quitItemMovesTaskBack()
	{
		CatActivity activity = launch().get();
		RoboMenu menu = new RoboMenu( activity );
		activity.onCreateOptionsMenu( menu );
		activity.onPrepareOptionsMenu( menu );
		MenuItem item = menu.getItem( 0 );
		// The menu holds only the quit item, and selecting it moves the task to the back.
		assertEquals( 1, menu.size() );
		assertEquals( "Quit the game", item.getTitle() );
		assertTrue( activity.onOptionsItemSelected( item ) );
		assertTrue( shadowOf( activity ).isTaskMovedToBack() );
	}

	@Test
	public void configurationChangeReachesUnity()
	{
		ActivityController< CatActivity > controller = launch();
		Configuration landscape = new Configuration( controller.get().getResources().getConfiguration() );
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A new orientation is passed to the activity, which reaches Unity once.
		controller.configurationChange( landscape );
		assertEquals( 1L, count( "Unity", "configurationChanged" ) );
	}

	@Test
	public void startPageViewDispatchedOnce()
	{
		// The /start page view is logged once by the time the first pause returns.
		launch().pause();
		assertEquals( 1L, count( "GoogleAnalyticsTracker", "page view /start" ) );
	}

	@Test
	public void presentAskedOnceADay() throws Exception
	{
		final AtomicInteger asked = new AtomicInteger();
		// A one-element array lets the handler's lambda see the answer when it is swapped later.
		final byte[][] answer = { "jp.valdefen.cat.toy".getBytes() };
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 8080 ), 0 );
		server.createContext( "/present", exchange -> {
			asked.incrementAndGet();
			// Length -1 tells HttpServer to send no body, which is used for the empty answer.
			exchange.sendResponseHeaders( 200, answer[ 0 ].length == 0 ? -1 : answer[ 0 ].length );
			exchange.getResponseBody().write( answer[ 0 ] );
			exchange.close();
		} );
		server.start();
		try {
			ActivityController< CatActivity > controller = launch();
			waitFor( () -> count( "Unity", "buyItem(jp.valdefen.cat.toy)" ) == 1 );
			// Today's date is now stored, so this resume does not ask again and the count stays at
			// 1.
			controller.pause().resume();
			Thread.sleep( 200 );
			assertEquals( 1, asked.get() );

			// an empty answer sends nothing
			config().setPresentCheckedDate( "" );
			// With the stored date cleared above, the next resume asks again and gets an empty
			// body.
			answer[ 0 ] = new byte[ 0 ];
			controller.pause().resume();
			// The date is stored even for an empty answer, while the buyItem count stays at one.
			waitFor( () -> config().getPresentCheckedDate().length() > 0 );
			assertEquals( 2, asked.get() );
			assertEquals( 1L, count( "Unity", "buyItem" ) );
		} finally {
			server.stop( 0 );
		}
	}

	@Test
	public void presentAskedAgainAfterFailure() throws Exception
	{
		// No server is started in this test, so each check fails, the date stays empty and the
		// resume asks again.
		ActivityController< CatActivity > controller = launch();
		waitFor( () -> count( "HttpHelper", "present check failed" ) == 1 );
		controller.pause().resume();
		waitFor( () -> count( "HttpHelper", "present check failed" ) == 2 );
		assertEquals( "", config().getPresentCheckedDate() );
	}
}
