/*
 * Gives the game one shared entry object that lazily creates itself and hands every call
 * elsewhere. Lifecycle, login, screen metrics, hub-button visibility and data deletion go to the
 * FingerprintBase superclass. Delegate registration, the hub, messages, metrics, progress, avatar,
 * upload, parent gate and turn-based moves and data go to the object returned by FPAPI.get(). The
 * only state kept here is the optional delegate dispatcher.
 */
package com.melrania;

import android.app.Activity;

import org.json.JSONObject;

public class Fingerprint extends FingerprintBase{

	protected static Fingerprint instance;
	
    /**
     * Creates the instance on the first call while the field is still null, and returns that same
     * object on every later call.
     */
    public static Fingerprint GetAPI()
    {
    	if (null == instance)
    	{
    		instance = new Fingerprint();
    	}
    	
    	return instance;
    }
    
	/*
	 * Lifecycle methods, forwarded to the base implementation.
	 */
	 public void onCreate(Activity parentActivity, JSONObject fpOptions)
	 {
		 super.onCreate(parentActivity, fpOptions);
	 }
	 
	 public void onResume(Activity activity)
	 {
		 super.onResume(activity);
	 }
	 
	 public void onPause()
	 {
		 super.onPause();
	 }
	 
	 public void onDestroy()
	    {
	    	super.onDestroy();
	    	}
	 
	 public boolean onBackPressed()
	 {
		 return super.onBackPressed();
	 }
	 
	 /**
	  * The delegate is stored by FPAPI, not by this object, so callbacks are wired there.
	  */
	 public void setDelegate(final FingerprintAPIDelegate apiDelegate)
	 {
		 FPAPI.get().setDelegate(apiDelegate);
	 }
	 
	 public void login()
	 {
		 super.login();
	 }
	 
    public void openHub(final String page, final JSONObject hubOptions)
    {
    	FPAPI.get().openHub(page, hubOptions);
    }
    

	 //------------------------------------------
	 // Sending messages
	 //------------------------------------------
	 
	 /*
	 * Send a message.
	 * @param message_id The ID of the message template.
	 * @param parms Parameters for the message.
	 */
	 public void sendMessage(final String message_id, final JSONObject parms, final boolean bResolve)
	 {
		 // bResolve is passed through unchanged with the id and parameters.
		 FPAPI.get().sendMessage(message_id, parms, bResolve);
	 }
	 
	 public void metric(final String name, final JSONObject parms)
	 {
		 FPAPI.get().metric(name, parms);
	 }
	    
	 public void metricScreen(final String name)
	 {
		 super.metricScreen(name);
	 }
	    
	 public void awardFingerprintPoints(int pointsGranted)
	 {
		// Does nothing.
	 }
	 
	 public void showHubButton(final boolean bVisible)
	 {
		 super.showHubButton(bVisible);
	 }
	 
	 public void reportProgress(final String index, final JSONObject parms)
	 {
		 FPAPI.get().reportProgress(index, parms);
	 }
	 public JSONObject avatarDescription()
	 {
		 return FPAPI.get().avatarDescription();
	 }
	 
	 public int upload(final String filename, final byte[] data)
	 {
		 // Returns FPAPI's int result as-is, with no checking here.
		 return FPAPI.get().upload(filename, data);
	 }
	 
	 /*
	 * Show the parent gate
	 * @param parms Parameters that describe the parent gate contents
	 */
	 public void parentGate(final JSONObject parms)
	 {
		 FPAPI.get().parentGate(parms);
	 }
	 
	 //------------------------------------------
	 // MMO-turn-based game methods
	 //------------------------------------------
	 public void sendMove(JSONObject parms)
	 {
		 FPAPI.get().sendMove(parms);
	 }
	 
	 public JSONObject loadData(String location)
	 {
		 return FPAPI.get().loadData(location);
	 }
	 public void saveData(String location, JSONObject data)
	 {
		 FPAPI.get().saveData(location, data);
	 }
	 public void deleteData(String location)
	 {
		 super.deleteData(location);
	 }
	 
	 /**
	  * Stays null until setDelegateDispatcher is called, so getDelegateDispatcher returns null
	  * before then; the field is also public and can be set directly.
	  */
	 public FingerprintDelegateDispatcher mDispatcher = null;
	 public void setDelegateDispatcher(FingerprintDelegateDispatcher delegateDispatcher)
	 {
		 mDispatcher = delegateDispatcher;
	 }
	 
	 public FingerprintDelegateDispatcher getDelegateDispatcher()
	 {
		 return mDispatcher;
	 }
	 
	 /**
	  * A single-method callback that takes a string message; the implementation stored through
	  * setDelegateDispatcher is the one getDelegateDispatcher returns.
	  */
	 public interface FingerprintDelegateDispatcher
	 {
		 public void dispatch(String msg);
	 }

}
