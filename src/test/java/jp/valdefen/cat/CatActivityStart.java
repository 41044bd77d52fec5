package jp.valdefen.cat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts CatActivity as Android would launch it, with the Play billing stand-in in the device's
 * place, and prints the app's log and what is on the screen.
 */
@RunWith( RobolectricTestRunner.class )
public class CatActivityStart
{
	/** Plays the device's part: the billing intent binds to the Play stand-in. */
	public static PlayBillingService registerPlay()
	{
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService play = new PlayBillingService( app );
		// Robolectric binds any bindService with this intent to play, which then answers as the
		// billing service.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent(
				new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" ),
				new ComponentName( "com.android.vending", PlayBillingService.class.getName() ), play );
		return play;
	}

	@Test
	public void start() throws Exception
	{
		// Prints the app's log to the console while the activity runs.
		ShadowLog.stream = System.out;
		registerPlay();
		CatActivity activity = Robolectric.buildActivity( CatActivity.class ).setup().get();
		// 20 rounds of 100 ms, about 2 s, let background answers reach the main looper before the
		// screen is printed.
		for ( int i = 0; i < 20; ++i ) { // the banner's answer and the present check
			Thread.sleep( 100 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
		System.out.println( "== screen" );
		print( activity.getWindow().getDecorView(), "" );
	}

	private static void print( View view, String indent )
	{
		// Only ids in the app's package (top byte 0x7f) have entry names; framework ids and NO_ID
		// print empty.
		String id = view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName( view.getId() ) : "";
		System.out.println( indent + view.getClass().getSimpleName() + " " + id + ( view.isShown() ? "" : " (hidden)" ) );
		if ( view instanceof ViewGroup ) {
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); ++i ) {
				print( ( (ViewGroup) view ).getChildAt( i ), indent + "  " );
			}
		}
	}
}
