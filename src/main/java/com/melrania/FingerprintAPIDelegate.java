package com.melrania;

import org.json.JSONObject;

/**
 * Game-side callbacks, registered through Fingerprint.setDelegate. onResolve must return a string:
 * the resolved JSON object of a game data conflict.
 */
public interface FingerprintAPIDelegate
{
	void onLoginComplete();
	
	void onUIOpen();
	
	void onUIComplete(String buttonClicked);
	
	void onUploadComplete(int fileHandle, boolean bSuccessful, String url);
	
	void onSendMessageResponse(JSONObject message);
	
	void onGameUpdate(JSONObject update);
	
	void onLoading(boolean bLoading);
	
	void onParentGate(boolean bSuccessful, JSONObject userInfo);
	
	String onResolve(final String hrefString, final JSONObject messageURLData, final JSONObject messageOptions);
}
