package com.dorvarix.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorvarix.util.ConnectivityUtils;

@SuppressLint("CommitPrefEdits")
public class UserSessionPrefs {
    /**
     * 300 * 1000 = 300000 ms.
     */
    public static final int SESSION_TIMEOUT_MS = 300 * 1000; // five-minute session validity   
    
    // Shared Preferences
    private SharedPreferences prefs;
     
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;
     
    // Shared pref mode - private
    private static final String PREFS_NAME = "S4M_User_Preferences";   
    
    // All Shared Preferences Keys
    public static final String KEY_EMAIL = "emailUser";
    public static final String KEY_NAME = "NameUser";
    public static final String KEY_ID = "IdUser";
    public static final String KEY_IMAGE_URI = "imageUser";
    public static final String KEY_ALERT = "alertUser";
    public static final String KEY_FB_ID = "fbIdUser";
    public static final String KEY_TWITTER_ID = "twitterIdUser"; 
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_SESSION_TS = "session_time_stamp";

	/**
     * Constructor
     **/
    public UserSessionPrefs(Context context){
		// Shared Preferences
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One editor is kept for the object's life. Each commit() writes to storage before it
        // returns.
        editor = prefs.edit();
        
    }
    
    /**
     * Method Save the Session values; only the session id and timestamp are stored
     * @param session_id Session identifier
     * @param ts Current timestamp
     * @param mail User email
     * @param name User name
     * @param id User identifier
     * @param image Image resource locator
     * @param alert Alert data
     * */
    public void saveSession(String session_id, String ts, String mail, String name, String id, String image, String alert ){
    	
        // Storing session id in pref
        editor.putString(KEY_SESSION_ID, session_id);
        
        // Storing timestamp in pref
        editor.putLong(KEY_SESSION_TS, Long.parseLong(ts));
         
		// commit changes
        editor.commit();
        
    }

    /**
     * Method Clear Session details
     * */
    public void clearSession(){
        // Clearing session data from Shared Preferences
        editor.putString(KEY_SESSION_ID, null);
        // -1 means no timestamp, and isSessionValid reads it that way.
        editor.putLong(KEY_SESSION_TS, -1);
        editor.commit();
    }
    
    // Get stored session id
    public String getSessionId(){
    	return prefs.getString(KEY_SESSION_ID, null);
    }

    public long getSessionTimeStamp(){
    	return prefs.getLong(KEY_SESSION_TS, -1);
    }

    public void setSessionTimeStamp(long ts){
    	if (editor != null){
    		editor.putLong(KEY_SESSION_TS, ts);
    		editor.commit();
    	}
    }

    public void setSessionId(String pSessionId){
    	if (editor != null){
    		editor.putString(KEY_SESSION_ID, pSessionId);
    		editor.commit();
    	}
    }
    
    /**
     * A timeout of zero or less falls back to five minutes. The session needs a non-empty id and a
     * stored time. Example: stored 1,000,000, now 1,200,000, delay 200,000 < 300,000, so it is
     * valid. A clock set back gives a negative delay, which still counts as valid.
     */
    public boolean isSessionValid(int timeoutMS) {
    	boolean isValid = false;
    	
    	String sessionId = getSessionId();
		if (timeoutMS <= 0) {
			timeoutMS = SESSION_TIMEOUT_MS;
		}
    	if (sessionId != null && sessionId.length() > 0) {
    		long lastSessionTimeStamp = getSessionTimeStamp();
    		if (lastSessionTimeStamp != -1) {
    			long nowTimestamp = System.currentTimeMillis();
    			long delay = nowTimestamp - lastSessionTimeStamp;
    			if ( delay < timeoutMS) {
    				isValid = true;
    			} 
    		}
    	}
    	return isValid;
    }
    	
    public void syncSessionId() {
        String sessionId = ConnectivityUtils.getSessionId();	
		// A null id leaves the stored id unchanged.
		if (sessionId != null) {
			setSessionId(sessionId);
		}
    	
    }
}
