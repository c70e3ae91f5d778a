/*
 * Wraps one Google Play Games API client for the Unity game, starting sign-in at Unity's request
 * and sending the outcome back to the "MainObject" object with UnityPlayer.UnitySendMessage. The
 * static entry points authenticate and logout post work to the activity's UI thread. There,
 * signInClicked either reports a player who is already connected or calls connect. onConnected
 * then sends the player payload, and onConnectionFailed may open a resolution activity whose
 * result comes back through onActivityResult. The flags mSignInClicked,
 * mResolvingConnectionFailure and userRefusedLogin are shared by these callbacks and decide
 * whether another attempt starts. onCreate must run before the instance methods, which use
 * mGoogleApiClient without a null check; only isAuthorized and signOutClicked test for null.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.unity3d.player.UnityPlayer;

class GmsAuthorization implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks
{
	private static final String TAG = GmsAuthorization.class.getName();
	
	/**
	 * The one instance that every static entry point and callback works on.
	 */
	static final GmsAuthorization instance = new GmsAuthorization();
	
	/**
	 * Set at once by logout and cleared by authenticate and onConnected, so isAuthorized reports
	 * false right after logout even while the client is still connected.
	 */
	private static boolean manuallyLoggedOut = false;
	
	// client used to interact with google play games services
	private GoogleApiClient mGoogleApiClient;
		
	// Are we in the process of resolving a connection failure?
	// This will be true during the interval between when onConnectionFailed is called
	// and onActivityResult is called for RC_SIGN_IN
	private boolean mResolvingConnectionFailure = false;

	// Set to true to automatically start the sign in flow when the Activity starts.
	// Set to false to require the user to click the button in order to sign in.
	private boolean mAutoStartSignInFlow = true;

	// Has the user clicked the sign-in button?
	private boolean mSignInClicked = false;
	/**
	 * Records whether the connect now pending came from user input, so that onConnected can pick
	 * the "UA" or "NUA" prefix for it.
	 */
	private boolean userActionSignIn;
	
	// Should we show an error dialog?
	private boolean mSuppressDialog = false;

	// Google play services available?
	private Boolean playServicesAvailable = null;
	
	// user refused to login
	private Boolean userRefusedLogin;
	
	// Automatically retry 
	private int reconnectAttempts;
	
	/**
	 * Request code passed to startResolutionForResult and getErrorDialog; onActivityResult acts
	 * only on results that carry this code.
	 */
	private static int RC_SIGN_IN = 9001;
	private static int PLAY_SERVICES_RESOLUTION_REQUEST = 9002;
	
	public static boolean isAuthorized()
	{
		return instance.mGoogleApiClient != null 
				&& instance.mGoogleApiClient.isConnected() 
				&& !manuallyLoggedOut;
	}
	
	/**
	 * Returns true only when a resolution activity was started, which tells the caller to keep
	 * mResolvingConnectionFailure set until onActivityResult. It returns false if SIGN_IN_REQUIRED
	 * arrives while dialogs are suppressed (nothing is shown), if launching fails (a fresh connect
	 * is started), or if the error has no resolution (an error dialog or fallback alert is shown).
	 */
	private static boolean resolveConnectionFailure( Activity activity, final GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage, boolean mSuppressDialog )
	{
		Log.d( TAG, "GmsAuthorization::resolveConnectionFailure, result: " + result );
		
		if ( result.hasResolution() )
		{
			// error was resolvable

			// Don't try to resolve SIGN_IN_REQUIRED error when dialogs are suppressed
			if ( result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED )
			{
				// Suppress dialog ?
				if ( mSuppressDialog ) return false;

			}

			try 
			{
				Log.d( TAG, "GmsAuthorization::resolveConnectionFailure, has resolution" );
				// start an Activity that tries to resolve the error
				result.startResolutionForResult( activity, requestCode );
				return true;
			} 
			catch ( IntentSender.SendIntentException e ) 
			{
				// Unable to resolve; start a new connection attempt.
				client.connect();
				return false;
			}
		}
		else
		{
			Log.d( TAG, "GmsAuthorization::resolveConnectionFailure, no resolution errorCode: " + result.getErrorCode() );
			// When getErrorDialog returns no dialog for this code, the plain alert with
			// fallbackErrorMessage is shown instead.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog( result.getErrorCode(), activity, requestCode );
			if ( dialog != null )
				dialog.show();
			else
				showAlert( activity, fallbackErrorMessage);
		}
		return false;
	}
	
	private static void showAlert( Activity activity, String message )
	{
		Log.d( TAG, "GmsAuthorization::showAlert, message: " + message );
		new AlertDialog.Builder(activity)
			.setMessage( message )
			.setNeutralButton( android.R.string.ok, null )
			.create()
			.show();
	}
	
	private static void showActivityResultError( Activity activity, int requestCode, int actResp, int titleID)
	{
		Log.d( TAG, "GmsAuthorization::showActivityResultError actResp: " + actResp );

		if ( activity == null )
		{
			Log.e( TAG, "*** No Activity. Can't show failure dialog!" );
			return;
		}
		
		// For the three Games result codes the switch does nothing further; any other response
		// code only queries Play services availability on the activity and logs.
		switch ( actResp ) {
			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				break;
			default:

				// No meaningful Activity response code
				GooglePlayServicesUtil.isGooglePlayServicesAvailable( activity );
				Log.e( TAG, "No standard error dialog available. Making fallback dialog." );
				break;
		}
	}
	
    /**
    *  Creates the Google API client.
    *
    */
	void onCreate () 
	{   
		// The client is built on the application context, and this object registers as both
		// listeners, so onConnected, onConnectionFailed and onConnectionSuspended all arrive here.
		Games.GamesOptions gameOptions = Games.GamesOptions.builder ()
				.setShowConnectingPopup (false)
				.build ();
		
		// Create the Google APiClient.
		mGoogleApiClient = new GoogleApiClient.Builder( UnityPlayer.currentActivity.getApplicationContext() )
				.addConnectionCallbacks( this )
				.addOnConnectionFailedListener( this )
				.addApi( Games.API, gameOptions )
				.build();
	}
	
	static GoogleApiClient getApiClient()
	{
		return instance.mGoogleApiClient;
	}
	
	@Override
	public void onConnected( Bundle connectionHint ) 
	{
		// Clearing mSignInClicked lets a later signInClicked start a new connect, and clearing
		// userRefusedLogin allows automatic sign-in again.
		reconnectAttempts = 0;
		manuallyLoggedOut = false;
		mSignInClicked = false;
		userRefusedLogin = null;
		
		Log.d( TAG, "GmsAuthorization::onConnected userActionSignIn: " + userActionSignIn );
		Player mPlayer = Games.Players.getCurrentPlayer( mGoogleApiClient );

		String playerInfo = mPlayer == null ? "null" : " id: " + mPlayer.getPlayerId() + " name: " + mPlayer.getName() + " dn: " + mPlayer.getDisplayName();
		Log.d( TAG, "GmsAuthorization::onConnected player: " + playerInfo );

		String playerId = mPlayer == null ? "" : mPlayer.getPlayerId();
		String playerName = mPlayer == null ? "" : mPlayer.getName();
		String playerNickName = mPlayer == null ? "" : mPlayer.getDisplayName();
		// Payload is four fields joined by '|', for example "UA|p1|Name|Nick"; with no current player
		// the three player fields are empty ("UA|||").
		UnityPlayer.UnitySendMessage( "MainObject", "ContinueAccountsProcessGoogle", (userActionSignIn ? "UA" : "NUA") + "|" + playerId + "|" + playerName + "|" + playerNickName );
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		Log.d( TAG, "GmsAuthorization::onConnectionFailed connectionResult: " + connectionResult.toString() );
		// A failure ends the current reconnect sequence, so the next suspension starts counting
		// from zero.
		reconnectAttempts = 0;
		
		// While a resolution activity is open, further failures are ignored; onActivityResult
		// clears this flag.
		if ( mResolvingConnectionFailure ) 
		{
			// already resolving
			return;
		}

		// if the sign-in button was clicked or if auto sign-in is enabled,
		// launch the sign-in flow
		if ( mSignInClicked || mAutoStartSignInFlow ) 
		{
			// Clearing the auto flag means only the first failure resolves on its own. Later
			// failures open a resolution only if signInClicked set mSignInClicked, so a second
			// failure with no new request does nothing.
			mAutoStartSignInFlow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = true;

			// Attempt to resolve the connection failure.
			if ( !resolveConnectionFailure( UnityPlayer.currentActivity,
											mGoogleApiClient, connectionResult, RC_SIGN_IN, "Unknown error", mSuppressDialog )) 
			{
				// No activity was launched, so no onActivityResult will come to clear the flag; it
				// is cleared here so later failures can be handled.
				mResolvingConnectionFailure = false;
			}
		}
	}
	
	@Override
	public void onConnectionSuspended( int i )
	{
		// reconnectAttempts counts reconnects after suspension and is reset by onConnected,
		// onConnectionFailed and onActivityResult. With values 0, 1, 2 and 3 passing the test, up
		// to four connect calls follow back-to-back suspensions.
		if ( reconnectAttempts <= 3 ) 
		{
			mGoogleApiClient.connect();
			reconnectAttempts++;
		}
	}
	
	void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		// Checked before the request-code filter, so a reconnect-required result disconnects the
		// client whatever request it answers.
		if ( resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED )
			getApiClient().disconnect();
		
		if ( requestCode != RC_SIGN_IN ) return;

		reconnectAttempts = 0;
		
		Log.d( TAG, "GmsAuthorization::onActivityResult resultCode " + resultCode );
		
		mSignInClicked = false;
		mResolvingConnectionFailure = false;

		// On RESULT_OK the client reconnects, and onConnected will report the player. Any other
		// code marks the user as refusing and tells Unity "AuthenticationCancelled", which blocks
		// automatic sign-in until the flag is reset.
		if ( resultCode == Activity.RESULT_OK ) 
		{
			userRefusedLogin = null;
			mGoogleApiClient.connect();
		} 
		else 
		{
			userRefusedLogin = true;
			UnityPlayer.UnitySendMessage( "MainObject", "AuthenticationCancelled", "" );

			// Report that sign-in failed.
			showActivityResultError( UnityPlayer.currentActivity, requestCode, resultCode, 0 );
		}
	}
	
	/**
	 * The first call stores the result in playServicesAvailable, and every later call returns it
	 * without checking again, so availability that changes afterwards is not seen.
	 */
	private boolean checkPlayServices( boolean fromUserInput )
	{
		// Return already stored result?
		if ( playServicesAvailable != null )
		{
			return playServicesAvailable;
		}

		// Check availability of play services
		final GoogleApiAvailability googleApiServices = GoogleApiAvailability.getInstance();
		final int status = googleApiServices.isGooglePlayServicesAvailable( UnityPlayer.currentActivity.getApplicationContext() );

		if ( status != ConnectionResult.SUCCESS )
		{
			// error
			playServicesAvailable = false;
		}
		else
		{
			playServicesAvailable = true;
		}

		return playServicesAvailable;
	}
	
	/**
	 * Checks run in a fixed order: a refused automatic login, missing Play services, a connect in
	 * progress, an existing connection (reported at once), and an already pending request. Only
	 * when none of these applies does it start connect.
	 */
	private void signInClicked( boolean fromUserInput, boolean suppressDialog )
	{
		Log.d( TAG, "GmsAuthorization::signInClicked, fromUserInput: " + fromUserInput );

		// Stored before any early return, so the value reaches the next onConnectionFailed even
		// when this call connects nothing.
		mSuppressDialog = suppressDialog;
		
		// Only automatic requests are skipped after a refusal; a request from user input goes
		// ahead.
		if( !fromUserInput && instance.userRefusedLogin!= null && instance.userRefusedLogin)
		{
			Log.d( TAG, "GmsAuthorization::signInClicked, skipping automatic login because user refuses it." );
			return;
		}
		
		if( !checkPlayServices (fromUserInput) )
		{
			Log.d( TAG, "GmsAuthorization::signInClicked, play services not available." );
			return;
		}

		if ( mGoogleApiClient.isConnecting() ) 
		{
			Log.d( TAG, "GmsAuthorization::signInClicked, isConnecting" );
			return;
		}
		
		// Already connected: the same four-field payload as onConnected is sent at once, but its
		// prefix comes from this call's fromUserInput.
		if( mGoogleApiClient.isConnected() ) 
		{
			Player mPlayer = Games.Players.getCurrentPlayer( mGoogleApiClient );

			String playerInfo = mPlayer == null ? "null" : " id: " + mPlayer.getPlayerId() + " name: " + mPlayer.getName() + " dn: " + mPlayer.getDisplayName();
			Log.d( TAG, "GmsAuthorization::signInClicked player: " + playerInfo );

			String playerId = mPlayer == null ? "" : mPlayer.getPlayerId();
			String playerName = mPlayer == null ? "" : mPlayer.getName();
			String playerNickName = mPlayer == null ? "" : mPlayer.getDisplayName();

			Log.d( TAG, "GmsAuthorization::signInClicked fromUserInput: " + fromUserInput );
			UnityPlayer.UnitySendMessage( "MainObject", "ContinueAccountsProcessGoogle", (fromUserInput ? "UA" : "NUA") + "|" + playerId + "|" + playerName + "|" + playerNickName );
						
			return;
		}
		
		// A request is still pending that onConnected or onConnectionFailed has not yet cleared,
		// so a second connect is not issued.
		if( mSignInClicked ) 
		{
			Log.d( TAG, "GmsAuthorization::signInClicked, returning because mSignInClicked" );
			return; // Do nothing
		}

		Log.d( TAG, "GmsAuthorization::signInClicked, calling connect, fromUserInput: " + fromUserInput );
		// Set before connect so that onConnected reads the value from this request.
		userActionSignIn = fromUserInput;
		// start connection
		mSignInClicked = true;
		mGoogleApiClient.connect();
	}
	
	/**
	 * Does nothing unless the client is connected. Otherwise it signs out of Games, clears the
	 * default account and disconnects, in that order.
	 */
	private void signOutClicked()
	{
		mSignInClicked = false;
		
		if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() ) 
		{
			Games.signOut( mGoogleApiClient );
			mGoogleApiClient.clearDefaultAccountAndReconnect();
			mGoogleApiClient.disconnect();
		}
	}
	
	/**
	 * Lets automatic sign-in run again after the user cancelled a sign-in activity.
	 */
	public static void resetUserRefusedLogin()
	{
		instance.userRefusedLogin = null;
	}
	
	public static void authenticate( final boolean fromUserInput, final boolean suppressDialog )
	{
		// Cleared on the calling thread before the sign-in runnable is posted, so isAuthorized
		// depends only on the connection state from this point on.
		manuallyLoggedOut = false;
		
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				instance.signInClicked( fromUserInput, suppressDialog );
			}
		} );
	}
	
	public static void logout()
	{
		Log.d( TAG, "GmsAuthorization::logout start" );
		
		// Set on the calling thread so isAuthorized returns false at once, before the sign-out
		// runs on the UI thread.
		manuallyLoggedOut = true;
		
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				Log.d( TAG, "GmsAuthorization::logout run" );
				instance.signOutClicked();
			}
		} );
	}
}
