package com.sylarix.gplayservices.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Signs the player in to Google Play services for one client: it owns the GoogleApiClient,
 * connects it while the activity is started and tells its listener how sign-in went.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Listener for sign-in events.
	 */
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	// clients, as GPlusClient numbers them
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;

	// request code of the sign-in resolution; the activity routes its result back here
	public static final int RC_RESOLVE = 9001;

	// connection hint key of an invitation the game was started from
	public static final String EXTRA_INVITATION_ID = "invitation_id";

	/**
	 * Replaced on each onStart, so a resolution screen starts from the current activity.
	 */
	private Activity mActivity;
	private int mRequestedClients;
	private GameHelperListener mListener;
	private GoogleApiClient mGoogleApiClient;
	private boolean mDebugLog = false;

	// the user asked to sign in, so a failure that has a resolution is resolved
	private boolean mUserInitiatedSignIn = false;
	// the resolution screen is open; its result comes to onActivityResult
	private boolean mExpectingResolution = false;
	private boolean mSignInError = false;
	private String mInvitationId;

	/**
	 * setup must be called before onStart or any other method, since they all use
	 * mGoogleApiClient.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		// This object serves as both the connection callbacks and the failure listener.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		// The clients are a bitmask. For example, CLIENT_GAMES | CLIENT_PLUS = 3 adds both APIs.
		if ((mRequestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		if ((mRequestedClients & CLIENT_PLUS) != 0) {
			builder.addApi(Plus.API);
		}
		mGoogleApiClient = builder.build();
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Logger.d("GameHelper: " + message);
		}
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		// While the resolution screen is open its result decides whether to connect again.
		if (!mExpectingResolution) {
			debugLog("onStart: connecting");
			mGoogleApiClient.connect();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		mGoogleApiClient.disconnect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Results for other request codes belong to the rest of the activity and are ignored.
		if (requestCode != RC_RESOLVE) {
			return;
		}
		// Cleared before connecting, so later onStart calls connect again as usual.
		mExpectingResolution = false;
		debugLog("onActivityResult: resolution result " + responseCode);
		if (responseCode == Activity.RESULT_OK) {
			// mUserInitiatedSignIn is still set, so another failure that has a resolution opens
			// the screen again.
			mGoogleApiClient.connect();
		} else {
			notifyFailure();
		}
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		debugLog("beginUserInitiatedSignIn");
		mUserInitiatedSignIn = true;
		// While the resolution screen is open, its result decides whether to connect.
		if (!mExpectingResolution) {
			mGoogleApiClient.connect();
		}
	}

	public void signOut() {
		debugLog("signOut");
		// Cleared so that a later automatic connect that fails stays quiet.
		mUserInitiatedSignIn = false;
		mGoogleApiClient.disconnect();
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	public void reconnectClient() {
		debugLog("reconnectClient");
		mGoogleApiClient.disconnect();
		mGoogleApiClient.connect();
	}

	public boolean hasSignInError() {
		return mSignInError;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		mSignInError = false;
		mUserInitiatedSignIn = false;
		// Replaced on every connect, and null when the hint carries no invitation.
		mInvitationId = (connectionHint != null) ? connectionHint.getString(EXTRA_INVITATION_ID) : null;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("onConnectionSuspended: " + cause + ", reconnecting");
		// Reconnects at once; the listener hears nothing of the suspension.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed: " + result.getErrorCode());
		// Only a sign-in the user asked for opens the resolution screen; an automatic one fails quietly.
		if (mUserInitiatedSignIn && result.hasResolution()) {
			// Set before the screen starts, so the onStart that follows its return does not
			// connect again ahead of onActivityResult.
			mExpectingResolution = true;
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		} else {
			notifyFailure();
		}
	}

	private void notifyFailure() {
		mSignInError = true;
		// Reset so that failures stay quiet until the user asks to sign in again.
		mUserInitiatedSignIn = false;
		mListener.onSignInFailed();
	}
}
