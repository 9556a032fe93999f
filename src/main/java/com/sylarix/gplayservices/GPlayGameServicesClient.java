package com.sylarix.gplayservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.sylarix.gplayservices.utils.GameHelper;
import com.sylarix.gplayservices.utils.Logger;

import java.util.Vector;

/**
 * Services client for Google Play services.
 */
public class GPlayGameServicesClient implements GameHelper.GameHelperListener {

    /**
     * Listener to plug into the client to listen to sign-in related events.
     */
    public interface GPlayGameServicesListener {

        /** Called when the client is successfully connected. */
        void onSignInSucceeded();
        void onSignInFailed();
    }

    public static final int LOG_LEVEL_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_LEVEL_WARNING = 3;
    public static final int LOG_LEVEL_LEVEL_ERROR = 4;

    // request codes
    final int RC_RESOLVE = 5000;
    final int RC_UNUSED = 5001;
    final int GH_RC_RESOLVE = 9001;
    
    public  static boolean showAuthResult = false;
    
    // for the achievements manager
    public static boolean AchievementsLoaded = false;
    public static Vector VectorAchievements = new Vector();
    public static boolean isScreenAchievements = false;
    public static boolean needToCallOnSignIn = false;
    
    // listener
    protected GPlayGameServicesListener mListener;

    // activity
    protected Activity mActivity;

    // helper
    protected GameHelper mHelper;
    
    // preferences
    SharedPreferences preferences;

    public GPlayGameServicesClient(Activity activity) {
	
	
	mActivity = activity;
	mHelper = new GameHelper(mActivity, GameHelper.CLIENT_GAMES);
	mHelper.setup(this);
	mHelper.enableDebugLog(true);
	
	// The static flag is reset per instance, so a new client syncs achievements again on its next
	// sign-in.
	AchievementsLoaded = false;

	// variables for preferences xml
	preferences = activity.getApplicationContext().getSharedPreferences("GoogleGameLogin",
		Context.MODE_PRIVATE);
    }

    /**
     * Sets the listener.
     * 
     * @param listener the listener.
     */
    public void setListener(GPlayGameServicesListener listener) {
	mListener = listener;
    }


    // LIFECYCLE HOOKS

    public void onStart() {
	// preference get "GoogleGameLogin"
	if (preferences.getBoolean("GoogleGameLogin", false)) {
	    Logger.d("onStart");
	    // start GameHelper
	    mHelper.onStart(mActivity);
	} else {
	    mHelper.onStart(mActivity);
	}
    }

    /**
     * GameHelper is stopped only if a previous sign-in was recorded in preferences, but onStart
     * always starts it.
     */
    public void onStop() {
	// preference get "GoogleGameLogin"
	if (preferences.getBoolean("GoogleGameLogin", false)) {
	    // stop gamehelper
	    Logger.d("onStop");
	    mHelper.onStop();
	}
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	mHelper.onActivityResult(requestCode, responseCode, intent);
	// Returning from either resolve request, including the achievements screen opened with
	// RC_RESOLVE, clears the achievements-screen flag.
	if (requestCode == RC_RESOLVE || requestCode == GH_RC_RESOLVE) {
	    isScreenAchievements = false;
	}
    }

    protected GoogleApiClient getApiClient() {
	return mHelper.getApiClient();
    }

    protected boolean isSignedIn() {
	return mHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
	Logger.d("beginUserInitiatedSignIn");
	mHelper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
	Logger.d("signOut");
	mHelper.signOut();
	// The flag is cleared after the helper signs out, so the next onStop skips mHelper.onStop.
	preferences.edit().putBoolean("GoogleGameLogin", false).commit();
    }

    protected void enableDebugLog(boolean enabled, String tag) {
	mHelper.enableDebugLog(enabled);
    }

    protected String getInvitationId() {
	return mHelper.getInvitationId();
    }

    protected void reconnect(int newClientsToUse) {
	mHelper.reconnectClient();
    }

    protected boolean hasSignInError() {
	return mHelper.hasSignInError();
    }

    @Override
    public String toString() {
	return "GPlayGameServicesClient [mListener="
		+ mListener + ", mActivity=" + mActivity + ", mHelper=" + mHelper + "]";
    }

    /**
     * log level modes
     */
    public void setLogLevel(int logLevel) {
	Logger.setLevel(logLevel);
    }

    // Handle callback from GameHelper.
    @Override
    public void onSignInFailed() {
	if (mListener != null) {
	    Logger.d("onSignInFailed");
	    mListener.onSignInFailed();
	}
    }
    
    public boolean getNeedToCallOnSignIn(){
	return needToCallOnSignIn;
    }
    
    @Override
    public void onSignInSucceeded() {
	needToCallOnSignIn = false;
	
	// Native game info must be loaded before achievements can be compared. When it is not, the
	// flag is raised so the caller can rerun this method later through getNeedToCallOnSignIn.
	if( IsGameInfoLoaded() == 0){
	    needToCallOnSignIn = true;
	    Logger.e("gameInfo was not loaded yet!");
	}
	else{
	
		if (mListener != null) {
		    Logger.d("onSignInSucceeded");
		    mListener.onSignInSucceeded();
		}
		
		// preference set "GoogleGameLogin"
		if (!preferences.getBoolean("GoogleGameLogin", false)) {
		    preferences.edit().putBoolean("GoogleGameLogin", true).commit();
		}
		
		// Achievements are synced from the server at most once per process. AchievementsLoaded is
		// static and only set to true inside a successful load callback, so a failed load is
		// retried on the next sign-in.
		if( !AchievementsLoaded && mHelper.isSignedIn() ){
		    
		    // load achievements
		    PendingResult<Achievements.LoadAchievementsResult> loadAchievements =  Games.Achievements.load(mHelper.getApiClient(),true);
	
		    // callback with result
		    loadAchievements.setResultCallback( new ResultCallback<Achievements.LoadAchievementsResult>()
					    {	public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
						
							// if result is success (status code 0)
						if ( loadAchievementsResult.getStatus().getStatusCode() == 0 ) {
								
						    AchievementBuffer achievementBuff = loadAchievementsResult.getAchievements();
	
						    // The flag is set before the loop runs, so an exception inside the
						    // loop still leaves achievements marked as loaded.
						    AchievementsLoaded = true;
						    
						    for (int i = 0; i < achievementBuff.getCount(); i++) {
							// get achievement			    
							Achievement achievement = achievementBuff.get(i);
	
							// getAchievementProgress
							int achievementProgress = GetAchievementProgress(achievement.getAchievementId());
							
							Logger.d("GPlayGameServicesClient onSignInSucceeded "+achievementProgress);
							// if type of achievement is incremental
							if( achievement.getType() == Achievement.TYPE_INCREMENTAL ){
							    
							    // Unlocked achievements are skipped, so only achievements in any other
							    // state are adjusted. Progress for the standard type below is measured out
							    // of 100.
							    if( achievement.getState() != Achievement.STATE_UNLOCKED ){
								// achievement is not unlocked yet
								int currentSteps = achievement.getCurrentSteps();
								// Worked example: native progress 7 against 4 server steps gives
								// offset 3, so the server is pushed to 7; native 2 against server
								// 5 gives offset -3, which is stored in the game info under the id
								// plus "GPGS".
								int offset = achievementProgress - currentSteps;
								
								if (offset > 0){
								    // native progress is ahead of the server progress
									try{
								
										setAchievementProgress( achievement.getAchievementId(), achievementProgress);
									}
									catch (Exception err){
									    Logger.e("Can't setAchievementProgress : "+err.toString());
									}
								    
								}// else - if our progress less than google progress
								else if (offset < 0){
								    SetAchievementProgressGameInfo(achievement.getAchievementId()+"GPGS", offset);
								}
							    }// end if state
						    } //end of if incremental achievement
						    else if ( achievement.getType() == Achievement.TYPE_STANDARD ) {
						   
							if( achievement.getState() != Achievement.STATE_UNLOCKED ){
								// unlock when native progress is complete
								if( achievementProgress >= 100 ){
								    
								    unlockAchievement(achievement.getAchievementId());
								
								}
							}
						    }//end of if standard achievement	
							
						} //end of for
						
						// The buffer is closed only on the success path, after every entry has
						// been read. Entries must not be used after this call.
						achievementBuff.close();
					} // end of if status code
	
				 
			    
				}//end of onResult
			    } //end of ResultCallback
			    ); //end of setResultCallback
		} // end of if !AchievementsLoaded && mHelper.isSignedIn())	    
		
		
	    /*
	     * Flush achievement progress queued in VectorAchievements.
	     */
		if (!VectorAchievements.isEmpty()) {
				
				String idAchievementVector = "";
				int stepAchievementVector = 0;
				
				Logger.d("GPlayGameServicesClient onSignInSucceeded vInvateFriend");
									
			    while (!VectorAchievements.isEmpty()) {
	
				idAchievementVector = (String) VectorAchievements.firstElement();
				VectorAchievements.remove(0);
				// The queue holds flat pairs: an id String followed by its Integer step. Both
				// elements are taken per loop, so an odd-length queue throws here.
				stepAchievementVector = ((Integer) VectorAchievements.firstElement()).intValue();
				VectorAchievements.remove(0);
				
				setAchievementProgress(idAchievementVector, stepAchievementVector);
			    }
		}
	}
    }

    // AchievementsController
    public void showAchievements() {
	Logger.d("showAchievements");
	try{
	    // The flag is set before launching and cleared again if the launch throws.
	    isScreenAchievements = true;
	    mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()),
		    RC_RESOLVE);
	}
	catch(Exception err){
	    Logger.e("Can't show achievement window : "+err.toString());
	    isScreenAchievements = false;
	}
	
    }

    public String getPlayerID() {
	/* Returns the player ID of the Player who is currently logged into this application. */
	String playerId = "";
	try{
	    // On failure an empty string is returned rather than null.
	    playerId = Games.Players.getCurrentPlayerId(mHelper.getApiClient());
	}
	catch (Exception err){
	    Logger.e("Can't get PlayerID : "+err.toString());
	}
	return playerId;
    }

    public boolean getIsScreenAchievements(){
	return isScreenAchievements;
    }
    public void setIsScreenAchievements(boolean val){
	isScreenAchievements = val;
    }
    
    // CLIENT_GAMES
    public boolean showAuth() {
	Logger.d("showAuth");
	boolean ret = false;	
	
	try{
	    
		// When already signed in, nothing is started. Otherwise sign-in is begun and false is
		// returned, and the outcome arrives later through the listener callbacks.
		if( isSignedIn() ){
		    Logger.d("isSignedIn true");
		    showAuthResult = true;	
		    ret = true;
		}
		else {
		    // trigger to login
		    beginUserInitiatedSignIn();
		    showAuthResult = false;
		    ret = false;				   
		}

	}
	catch (Exception err){
	    Logger.e("Can't showAuth : "+err.toString());
	    showAuthResult = false;
	    ret = false;
	}
	return ret;
    }

    public void setAchievementProgress(String idAchievement, float percent) {
	// get the stored offset for that achievement from native code
	int prev = GetAchievementProgressGameInfo(idAchievement+"GPGS");
	
	Logger.d("GPlayGameServicesClient setAchievementProgress "+idAchievement+" "+percent);
	// A negative offset stored for this id by the sign-in sync suppresses the server write. The
	// value is kept natively instead.
	if( prev >= 0 ){
	    try{
		Logger.d("setsteps");
		// The float is truncated, not rounded: 42.9 sends 42 steps.
		Games.Achievements.setSteps(mHelper.getApiClient(), idAchievement, (int)percent);
	    }
	    catch(Exception err){
		    Logger.e("Can't setAchievementProgress : "+err.toString());
	    }
	}
	else{ 
	    // negative stored offset: keep the progress in the game info instead
	    Logger.d("SetAchievementProgressGameInfo");
	    SetAchievementProgressGameInfo(idAchievement+"GPGS", (int)percent);
	}
    }

    // queues progress to be applied on sign-in
    public void setAchievementProgressVec(String idAchievement, float percent, int step ) {

		VectorAchievements.addElement(idAchievement);
		// The step is autoboxed to Integer, which the flush in onSignInSucceeded casts back. The
		// percent argument is ignored.
		VectorAchievements.addElement(step); 
    }
    
    public void unlockAchievement(String idAchievement) {
	try{
	    Logger.d("unlockAchievement "+idAchievement);
	    Games.Achievements.unlock(mHelper.getApiClient(),idAchievement);
	}
	catch (Exception err){
	    Logger.e("Can't unlockAchievement : "+err.toString());
	}
    }

    public native int GetAchievementProgress(String idAchievement);

    // for load completeness of gameinfo file for Achievements
    public native int IsGameInfoLoaded();
    public native void SetAchievementProgressGameInfo(String idAchievement,int keys);
    public native int GetAchievementProgressGameInfo(String idAchievement);
}
