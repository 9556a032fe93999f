package com.sylarix.gplayservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.sylarix.gplayservices.utils.GameHelper;
import com.sylarix.gplayservices.utils.Logger;

/**
 * Services client for Google Play services.
 */
public class GPlusClient implements GameHelper.GameHelperListener {

    /**
     * Listener to plug into the client to listen to sign-in related events.
     */
    public interface GPlusClientListener {

        /** Called when the client is successfully connected. */
        void onSignInSucceeded();
        void onSignInFailed();
    }

    /** Game client: the games API. */
    public static final int CLIENT_GAMES = 1;

    /** Plus client: used to access Google+. */
    public static final int CLIENT_PLUS = 2;
    
    /** AppState client. */
    public static final int CLIENT_APPSTATE = 4;
    
    /** CLient ALL**/
    public static final int CLIENT_ALL = 15;
    
    public static final int LOG_LEVEL_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_LEVEL_WARNING = 3;
    public static final int LOG_LEVEL_LEVEL_ERROR = 4;

    // request codes
    final int RC_RESOLVE = 5000;
    final int RC_UNUSED = 5001;
    
    public  static boolean showAuthResult = false;

    
    public static boolean isSignInOperation = false;
    
    // implemented in native code
    private native void __OnLogin();
    private native void __OnLoginCancelled();
    private native void __OnLogout();
    private native void __OnGPUserInfo(Person person);
    private native void __OnGPUserInfoFail();
    private native void __OnGPFriendsInfo(PersonBuffer personBuffer);
    private native void __OnGPFriendsInfoFail();
    
    // listener
    protected GPlusClientListener mListener;

    // activity
    protected Activity mActivity;

    // helper
    protected GameHelper mHelper;
    
    // client selected after creating object
    protected  int mRequestedClients;
    
    public static PersonBuffer personFriends = null; 
    
    
    // preferences
    SharedPreferences preferences;

    public GPlusClient(Activity activity) {
	mRequestedClients = CLIENT_PLUS;
	
	mActivity = activity;
	mHelper = new GameHelper(mActivity, CLIENT_PLUS);
	mHelper.setup(this);
			
	
	mHelper.enableDebugLog(true);
	

	// variables for preferences xml
	preferences = activity.getApplicationContext().getSharedPreferences("GooglePlusSettings",
		Context.MODE_PRIVATE);
    }

    /**
     * Sets the listener.
     * 
     * @param listener the listener.
     */
    public void setListener(GPlusClientListener listener) {
	mListener = listener;
    }

    /**
     * Sets the requested clients.
     * 
     * @param requestedClients the requested clients, a combination of CLIENT_GAMES,
     *            CLIENT_PLUS and CLIENT_APPSTATE
     */
    protected void setRequestedClients(int requestedClients) {
	mRequestedClients = requestedClients;
    }

    // LIFECYCLE HOOKS

    public void onStart() {
	// preference get "GooglePlusLogin"
	if (preferences.getBoolean("GooglePlusLogin", false)) {
	    // start GameHelper
	    mHelper.onStart(mActivity);
	}
    }

    public void onStop() {
	// preference get "GooglePlusLogin"
	if (preferences.getBoolean("GooglePlusLogin", false)) {
	    // stop gamehelper
	    mHelper.onStop();
	}
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	mHelper.onActivityResult(requestCode, responseCode, intent);
    }

    protected GoogleApiClient getApiClient() {
	return mHelper.getApiClient();
    }

    protected boolean isSignedIn() {
	return mHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
	mHelper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
	// The client is disconnected directly rather than through GameHelper's sign-out; native code
	// is told after the stored flag is cleared.
	mHelper.getApiClient().disconnect();
	isSignInOperation = false;
	preferences.edit().putBoolean("GooglePlusLogin", false).commit();
	__OnLogout();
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
		+ mListener + ", mActivity=" + mActivity + ", mHelper=" + mHelper
		+ ", mRequestedClients=" + mRequestedClients + "]";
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
	    mListener.onSignInFailed();
	}
		
	// if failed sign in from showAuth.
	if (isSignInOperation == true) {
	    __OnLoginCancelled();
	}
    }

    @Override
    public void onSignInSucceeded() {
	isSignInOperation = false;
	
	if (mListener != null) {
	    mListener.onSignInSucceeded();
	}

	// connect the api client if it is not connected yet
	if (!mHelper.getApiClient().isConnected()) {
	    mHelper.getApiClient().connect();
	}

	// preference set "GooglePlusLogin"
	preferences.edit().putBoolean("GooglePlusLogin", true).commit();
	
	// notify native code about the login
	__OnLogin();

	// if signed in, get the user information
	__RequestUserInformation();
    }

    // GPlusController
    public boolean showAuth() {
	boolean ret = false;
	
	try{
		// The flag is set before the check, so a later onSignInFailed knows this attempt came from
		// the user; it is cleared when already signed in, since no attempt follows.
		isSignInOperation = true;	
		if( isSignedIn() && mHelper.getApiClient().isConnected()){
		    isSignInOperation = false;
		    showAuthResult = true;	
		    ret = true;
		}
		else {
		    beginUserInitiatedSignIn();
		    showAuthResult = false;
		    ret = false;				   
		}

	}
	catch (Exception err){
	    Logger.e("Can't showAuth : "+err.toString());
	    showAuthResult = false;
	    // report the cancelled login
	    __OnLoginCancelled();
	    ret = false;
	}
	return ret;
    }
    
    

    public void LogOut() {
        isSignInOperation = false;
        
		// check manually for sure
		if (isSignedIn()) {
		    signOut();
		}
    }
    
    
    public void test() {
	if( isSignedIn()){
	    mHelper.getApiClient().isConnected();
	}
	signOut();
    }
	
    public boolean getisLoggedIn()
    {
    	return mHelper.getApiClient().isConnected();
    }
    
    private void __RequestUserInformation(){
   	
	if (isSignedIn() && mHelper.getApiClient().isConnected()){
	   
	    Person person = Plus.PeopleApi.getCurrentPerson(mHelper.getApiClient());
	    __OnGPUserInfo(person);
	}
	else{
	    __OnGPUserInfoFail();
	}
   }
    
    public void RequestFriendsInformation(){
   	
	if (isSignedIn() && mHelper.getApiClient().isConnected()){
	   
	    PendingResult<People.LoadPeopleResult> inviteeResult = Plus.PeopleApi.loadVisible(mHelper.getApiClient(), null);
	    
	    inviteeResult.setResultCallback(new ResultCallback<People.LoadPeopleResult>(){

		public void onResult(People.LoadPeopleResult loadPeopleResult) {
		   // status code 0 is success
		   if (loadPeopleResult.getStatus().getStatusCode() == 0) {
			  
		       PersonBuffer persons = loadPeopleResult.getPersonBuffer();
		       __OnGPFriendsInfo(persons);
		       // The buffer is kept for the GetFriend lookups; a later load releases the old one.
		       if( personFriends != null ) personFriends.close();
		       personFriends = persons;
		   }
		   else{
		       __OnGPFriendsInfoFail();
		   }
		}
	    	   
	    });	    
	}
	else{
	    __OnGPFriendsInfoFail();
	}
    }

    
    public String GetFriendName(String ID){
	String userName = "";
	
	if (isSignedIn() && mHelper.getApiClient().isConnected()){
	    if( personFriends != null ){
		try {
		    for (int i = 0; i < personFriends.getCount(); i++){
			if( personFriends.get(i).getId().equals(ID) ){
			    Person currentPerson = personFriends.get(i);
			    // Only the first matching id is checked. If that entry lacks a given name, the
			    // loop continues but cannot match again, so an empty string is returned.
			    if( currentPerson.getName().hasGivenName() ){
				return currentPerson.getName().getGivenName();
			    }
			}
		    }
		}
		catch (NullPointerException err) {
		    Log.e("ERROR GetFriendName",""+err.toString());
		    return "";
		}
	    }
	}
	return userName ;
    }
    
    public String GetFriendDisplayName(String ID){
   	String userName = "";
   	
   	if (isSignedIn() && mHelper.getApiClient().isConnected()){
   	    if( personFriends != null ){
   		try {
   		    for (int i = 0; i < personFriends.getCount(); i++){
   			if( personFriends.get(i).getId().equals(ID) ){
   			    Person currentPerson = personFriends.get(i);
   			    if( currentPerson.hasDisplayName() ){
   				return currentPerson.getDisplayName();
   			    }
   			}
   		    }
   		}
   		catch (NullPointerException err) {
   		    Log.e("ERROR GetFriendDisplayName",""+err.toString());
   		    return "";
   		}
   	    }
   	}
   	return userName ;
       }
    
    public String GetFriendDisplayNamePicUrl(String ID){
   	String url = "";
   	
   	if (isSignedIn() && mHelper.getApiClient().isConnected()){
   	    if( personFriends != null ){
   		try {
   		    for (int i = 0; i < personFriends.getCount(); i++){
   			if( personFriends.get(i).getId().equals(ID) ){
   			    Person currentPerson = personFriends.get(i);
   			    if( currentPerson.getImage().hasUrl() ){
   				url = currentPerson.getImage().getUrl();
   				// replace the trailing size suffix with 150
   				String shortUrl = url.substring(0, url.length() - 2);
   				return shortUrl + "150";
   			    }
   			}
   		    }
   		}
   		catch (NullPointerException err) {
   		    Log.e("ERROR GetFriendDisplayNamePicUrl",""+err.toString());
   		    return "";
   		}
   	    }
   	}
   	return url;
       }
    
    
}
