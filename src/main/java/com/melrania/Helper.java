package com.melrania;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.fiksu.asotracking.FiksuTrackingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Support for various JavaScript calls from local web view.
 */
public class Helper {

	private static final String TAG = "Helper";
	
	/**
	 * friendPicker
	 * 
	 * Shows the contact picker. The picked friend is reported through handlePickedFriend.
	 */
	private static FPWebView.FPNativeResult gFriendPickerResult = null;
	static public void friendPicker(String webViewID, Boolean cancelButtonVisible, String title) {
		// Save off parms
		gFriendPickerResult = new FPWebView.FPNativeResult();

		// Show contact picker
		FPAPI.get().pickContact();
	}
	
	public static void handlePickedFriend(String name, String email) {
		JSONObject jsoPickedFriend = new JSONObject();
		try {
			jsoPickedFriend.put("name", name);
			jsoPickedFriend.put("email", email);
		} catch (JSONException e) {
			FPAPI.fpLog('e', TAG, "Unable to create object for picked friend <" + name + ", " + email + ">", e);
			jsoPickedFriend = null;
		}
		// Requires an earlier friendPicker call, or the slot is still null. If building the object
		// failed, the callback still runs, with null.
		gFriendPickerResult.callback(jsoPickedFriend, false);
	}
	
	
	/**
	 * openURL
	 * 
	 * open a URL in the native web browser.
	 * 	
	 * @param url Valid complete URL string.  Ex: "http://www.google.com"
	 */
	static public void openURL(String url) {
		FPAPI.fpLog('d', TAG, "launch URL: " + url);
	    // No handler is caught here: an ActivityNotFoundException from startActivity reaches the
	    // caller.
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    FPAPI.get().getActivity().startActivity(i);
	}
	
	
	/**
	 * mailTo
	 * 
	 * open an e-mail send sheet with the given recipients, subject and body
	 * 	
	 * @param array of email destinations, string for the subject, and string for HTML formatted body
	 */
	static public void mailTo(JSONArray emailDestinations, String subject, String bodyHTML) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    String[] emailArray = new String[emailDestinations.length()];
	    for (int i = 0; i < emailArray.length; i++) {
	    	// optString yields "" for a missing index.
	    	emailArray[i] = emailDestinations.optString(i);
	    }
	    intent.putExtra(Intent.EXTRA_EMAIL, emailArray);
	    intent.putExtra(Intent.EXTRA_TEXT, bodyHTML);
	    intent.setType("text/html");
	    FPAPI.get().getActivity().startActivity(intent);
	}
	
	
	/**
	 * getText
	 * 
	 * Read text from the content URI under Constants.MAGIC_URL
	 * 	
	 * @param urlArg The path below the magic URL
	 * @return the string, or the empty string if there was an error
	 */
	static public String getText(String urlArg) {
		String ret = "";

		try {
			// Ensures exactly one slash after the base, so "x/y" and "/x/y" both give MAGIC_URL +
			// "/x/y".
			if (!urlArg.startsWith("/")) {
				urlArg = "/" + urlArg;
			}
			Uri uri = Uri.parse(Constants.MAGIC_URL + urlArg);
	
			ContentResolver cr = FPAPI.get().getActivity().getContentResolver();
			InputStream inputStream = cr.openInputStream(uri);
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
	
			StringBuffer response = new StringBuffer();
			String line;
			String separator = "";
			while ((line = rd.readLine()) != null) {
				// readLine drops line terminators, so the lines are joined with "\n"; a final
				// terminator is not kept, so "1.0\n" comes back as "1.0".
				response.append(separator).append(line);
				separator = "\n";
			}
			rd.close();
			
			ret = response.toString();
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, e.toString());
		}
		
		return ret;
	}
	
	
	
	/**
	 * packageIsInstalled
	 * 
	 * Test if an app package is installed on the device.
	 * 
	 * @param appPackage The package name for an app.
	 * @return true or false depending on whether the app is on the device.
	 */
	public static boolean packageIsInstalled(String appPackage) {

		boolean appPackageExists = false;
		PackageManager packageManager = FPAPI.get().getActivity().getPackageManager();
		try {
		    packageManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
		    appPackageExists = true;
		} catch (PackageManager.NameNotFoundException e) {
		    // if we go to here then package is not installed
			appPackageExists = false;
		}
		return appPackageExists;
	}
	
	/**
	 * Gets all game data JSON from native web view
	 * @return JSONArray of game data hash tables.
	 */
	private static JSONArray getGamesData() {
		String resultJSONString = FPAPI.webViewEval(FPAPI.HUB, "GetAllGamesDataJSON()");
		JSONArray theArray;
		try {
			theArray = new JSONArray(resultJSONString);
		} catch (JSONException e) {
			FPAPI.fpLog('e', TAG, "Unable to create games data JSON array for: " + resultJSONString);
			theArray = null;
		}
		return theArray;
	}
	
	/**
	 * areGamesInstalled
	 * Tests whether games identified by the given app IDs are installed.
	 * @return dictionary of APP ID keys and boolean values.  Empty if the games data is unavailable.
	 */
	public static JSONObject areGamesInstalled(JSONArray appIDsArray) {
		int appIDCount = appIDsArray.length();
		JSONObject installDict = new JSONObject();
		JSONArray gamesData = getGamesData();
		// Without games data, the result is an empty object rather than false for each ID.
		if (null == gamesData) {
			return installDict;
		}
		for (int i=0; i<appIDCount; i++) {
			boolean packageInstalled = false;
			String appID = appIDsArray.optString(i);
			// If appID is not in the games data, packageName stays "" and that empty name is still
			// checked.
			String packageName = "";

			// Get the package name
			for (int j=0; j<gamesData.length(); j++) {
				JSONObject appInfo = gamesData.optJSONObject(j);
				if (null == appInfo) {
					continue;
				}
				String testAppID = appInfo.optString("appId");
				// Exact string match; the first matching entry wins.
				if (appID.compareTo(testAppID) == 0) {
					packageName = appInfo.optString("androidPackage");
					break;
				}
			}

			// If we got it, test for installation
			if (packageIsInstalled(packageName)) {
  				packageInstalled = true;
			}
			try {
  				// A repeated appID writes the same key again, so only one entry remains for it.
  				installDict.put(appID, packageInstalled);
			} catch (Exception e) {
				FPAPI.fpLog('e', TAG, "Unable to inject result for game ID <" + appID + "> and installed state <" + packageInstalled + ">");
			}
		}
		return installDict;
	}
	
	
	
	/**
	 * presentAppStoreForID
	 * Present the installed store with the given app code package name. 
	 * @param appCodePackage The code package name for an app. Retrieved via AppInfo JSON: $.androidPackage
	 */
	public static void presentAppStoreForID(String appCodePackage) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appCodePackage));
		// Raised before handing off to another activity, as in playVideo, and lowered again when
		// no store can open the link.
		FPAPI.bypassPauseResume = true;
		try {
			FPAPI.get().getActivity().startActivity(i);	
		} catch (ActivityNotFoundException e) {
			FPAPI.bypassPauseResume = false;
		}
	}
	
	/**
	 * launchGame
	 * Launches the game with the given appId, and passes in the launch options.
	 * @param appId The ID of the app to launch.
	 * @param launchOptions Any options for the game to be launched.
	 */
	public static void launchGame(String appId, JSONObject launchOptions) {
		
		// Get the game info JSON from web view
		// Find launch package
		// create extras bundle
		// launch
		JSONObject theData = null;
		// JSONObject.quote turns appId into a quoted, escaped JavaScript string, so quotes inside
		// it cannot break the evaluated call.
		String resultJSONString = FPAPI.webViewEval(FPAPI.HUB, "GetGameInfoJSONByAppId(" + JSONObject.quote(appId) + ")");
		try {
			theData = new JSONObject(resultJSONString);
		} catch (JSONException e) {
			FPAPI.fpLog('e', TAG, "Unable to create game info JSON object for: " + resultJSONString);
			return;
		}
		String packageCode = theData.optString("androidPackage");
		Bundle extras = new Bundle();
		extras.putString("launchOptions", launchOptions.toString());
		Intent gamePlayIntent = FPAPI.get().getActivity().getPackageManager().getLaunchIntentForPackage(packageCode);
		if (gamePlayIntent == null) {
			FPAPI.fpLog('e', TAG, "Game is not installed: " + packageCode);
			return;
		}
		gamePlayIntent.putExtras(extras);
		FPAPI.get().getActivity().startActivity(gamePlayIntent);
	}
	
	
	
	/**
	 * facebookConnect
	 * 
	 * Does nothing.
	 */
	static public void facebookConnect() {
	}
	
	
	
	/**
	 * facebookAppRequest
	 * 
	 * Does nothing.
	 */
	static public void facebookAppRequest(String facebook_id) {
	}
	
	/**
	 * playVideo
	 * 
	 * Play a video in the local context instead of a web view context.
	 * 	
	 * @param location URL or file URI to the video content.
	 * @param bShowControls. If true, display play controls.
	 */
	static public void playVideo(String location, Boolean bURL, Boolean bAspectFill, Boolean bShowControls) {
	    Activity activity = FPAPI.get().getActivity();

	    // bURL and bAspectFill are not passed on; only the location and the controls flag reach
	    // FPVideo.
	    Intent videoPlay = new Intent(activity.getApplicationContext(), FPVideo.class);
		videoPlay.putExtra("video_location", location);
		videoPlay.putExtra("bShowVideoControls", bShowControls);
		
		// When the video completes, report back through a native result.
		final FPWebView.FPNativeResult token = new FPWebView.FPNativeResult();
		FPVideo.VideoCompletionCallback callback = new FPVideo.VideoCompletionCallback() {
			@Override
			public void onVideoComplete() {
				token.callback(null, false);			}
		};
		// Static slot, so starting another video replaces the pending completion callback.
		FPVideo.videoCompletionCallback = callback;
		
		
		FPAPI.bypassPauseResume = true;
		
		try {
		    activity.startActivity(videoPlay);
			} catch (ActivityNotFoundException e) {
				// Lowered again when no activity can play the video, so the flag stays raised only
				// after a real launch.
				FPAPI.bypassPauseResume = false;
		}
	}
	
	static void metric(String name, JSONObject parms) {
	FPAPI.get().metric(name, parms);
	}
	
	static void metricScreen(String name) {
		FPAPI.get().metricScreen(name);
	}		

	static void fixsuRegistration() {
		try {
			// Failures are only logged.
			FiksuTrackingManager.uploadRegistrationEvent(FPAPI.get().getActivity().getBaseContext(), "");
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "FiksuTrackingManager.uploadRegistrationEvent failed.");
		}
	}	

	/**
	 * saveServerData
	 * 
	 * Save data under the given key on the server.
	 * 
	 * @param key The key.
	 * @param data The data to save.
	 */
	static void saveServerData(final String key, final JSONObject data) 
	{
		FPAPI.get().saveServerData(key, data);
	}


	/**
	 * Returns only whether dir itself was removed. A child that fails to delete leaves dir
	 * non-empty, so this gives false; a missing dir also gives false.
	 */
	public static boolean deleteDirectory(File dir) {
	    if (dir.exists()) {
	        File[] files = dir.listFiles();
	        for (int i = 0; i < files.length; i++) {
	            if (files[i].isDirectory()) {
	            	deleteDirectory(files[i]);
	            } else {
	                files[i].delete();
	            }
	        }
	    }
	    return dir.delete();
	}	
	
	/**
	 * Pre-order: each directory is listed before its contents. dir must be a readable directory.
	 */
	private static void deepListFilesCore(ArrayList<File> fileList, File dir) {
	    File[] files = dir.listFiles();
	    for (int i = 0; i < files.length; i++) {
	    	File file = files[i];
	        fileList.add(file);
	        if (file.isDirectory()) {
	        	deepListFilesCore(fileList, file);
	        }
	    }
	}
	
	/**
	 * dir itself is not in the result; a missing dir gives an empty array.
	 */
	public static File[] deepListFiles(File dir) {
		ArrayList<File> fileList = new ArrayList<File>();
		if (dir.exists()) {
			deepListFilesCore(fileList, dir);
		}
		
		return fileList.toArray(new File[0]);
	}
	
	/**
	 * getDeviceLanguage
	 * 
	 * Get the currently set Locale language in ISO 639-1 format, e.g. "en" for English.
	 * 
	 * @return Language code in ISO 639-1 format.  Empty if none set.
	 */
	public static String getDeviceLanguage() {
		// Codes come as Locale reports them, which for some languages are legacy forms such as
		// "iw" for Hebrew.
		return Locale.getDefault().getLanguage();
	}
	
}
