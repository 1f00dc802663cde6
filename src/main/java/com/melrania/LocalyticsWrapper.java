/*
 * Sends each analytics call to two Localytics sessions: one built from the app's ID, one from the
 * network ID. Calls to the network session also carry a one-entry custom-dimension list holding
 * the app ID passed to the constructor. Events raised before any wrapper exists can be queued in a
 * static array through queueEvent. onCreate creates both sessions, opens them, replays the queue
 * and then uploads. Every session call is wrapped in a catch that logs the exception, so tagging
 * before onCreate logs an error instead of throwing.
 */
package com.melrania;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This wrapper allows the game to maintain two different Localytics sessions.
 * One session uses the app's own Localytics ID, the other the network Localytics ID.
 *
 */
public class LocalyticsWrapper {
	private final static String TAG = "LocalyticsWrapper";
	static void Log(String message) { FPAPI.fpLog('i', TAG, message);	}
	
	/**
	 * Shared by all instances; null until the first queueEvent and set back to null after a
	 * replay.
	 */
	private static JSONArray eventsQueueArray = null;

	public static void queueEvent(int type, String description, JSONObject data) {
	   try {
			JSONObject newEvent = new JSONObject();
			newEvent.put("type", type);
			newEvent.put("description", description);
			// Data is kept only for METRIC events; any other type is replayed later as a screen
			// tag.
			if (METRIC == type) {
				newEvent.put("data", data);
			}
			
			if (null == eventsQueueArray) {
				eventsQueueArray = new JSONArray();
			}
			// The first 51 events are kept. The 52nd sees length 51, replaces the array with an
			// empty one and becomes its only entry.
			if (eventsQueueArray.length() > 50) {
				eventsQueueArray = new JSONArray();
			}
			eventsQueueArray.put(newEvent);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Exception thrown in LocalyticsWrapper.queueEvent: " + e.getMessage());
		}
	}
	
	private String mLocalyticsAppID;
	private String mLocalyticsNetworkID;

	private LocalyticsSession mLocalyticsAppSession;
	private LocalyticsSession mLocalyticsNetworkSession;

	// This custom dimension allows us to track which game is the source of the session
	private List<String> mCustomDimensionsForNetworkSession = null;

	
	public LocalyticsWrapper(final String localyticsIdApp, final String localyticsIdNetwork, final String appIdForNetworkSession) {
		Log("localyticsIdApp: " + localyticsIdApp);
		Log("localyticsIdNetwork: " + localyticsIdNetwork);
		Log("appIdForNetworkSession: " + appIdForNetworkSession);
		mLocalyticsAppID = localyticsIdApp;
		mLocalyticsNetworkID = localyticsIdNetwork;
		
		// This one-element list is what the network session gets on open, close and tagEvent.
		mCustomDimensionsForNetworkSession = new ArrayList<String>();
		mCustomDimensionsForNetworkSession.add(appIdForNetworkSession);
	}

	public void onCreate() {
		Log("localyticsIdNetwork: onCreate");
		try {
			// If creating either session throws, open and the replay are skipped, so the queued
			// events stay in place.
			mLocalyticsAppSession = new LocalyticsSession(FPAPI.get().getActivity().getApplicationContext(), mLocalyticsAppID);
			mLocalyticsNetworkSession = new LocalyticsSession(FPAPI.get().getActivity().getApplicationContext(), mLocalyticsNetworkID);
			open();
			// Replayed after open so the events land in open sessions, then sent by the upload
			// that follows.
			unwindQueue();
			upload();
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Exception thrown in LocalyticsWrapper.onCreate: " + e.getMessage());
		}
	}
	
	private void unwindQueue() {
		if (null == eventsQueueArray) {
			return;
		}
		
		int arrayLen = eventsQueueArray.length();
		for (int i=0; i < arrayLen; i++)  {
			JSONObject theEvent = eventsQueueArray.optJSONObject(i);
			int type = theEvent.optInt("type");
			String description = theEvent.optString("description");
			if (METRIC == type) {
				JSONObject data = theEvent.optJSONObject("data");
				this.tagEvent(description, data);
			} else {
				this.tagScreen(description);
			}
		}
		eventsQueueArray = null;
	}
	
	public void suspend() {
		Log("localyticsIdNetwork: suspend");
		close();
		upload();
	}
	
	public void resume() {
		Log("localyticsIdNetwork: resume");
		open();
		upload();
	}
	
	public void tagScreen(String screen) {
		try {
			mLocalyticsAppSession.tagScreen(screen);
			mLocalyticsNetworkSession.tagScreen(screen);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Exception thrown in LocalyticsWrapper.tagScreen(): " + e.getMessage());
		}
	}
	
	
	public void tagEvent(String event, JSONObject data) {
		try {
			// Stays null when data is null. If converting a value with getString throws, neither
			// session is tagged for this event.
			Map <String, String> hash = null;
			if (data != null) {
				hash = new HashMap <String, String>();
				
				Iterator <String> keys = data.keys();
				
				while(keys.hasNext()){
					String key = keys.next();
					hash.put(key, data.getString(key));
					
				}
			}
			mLocalyticsAppSession.tagEvent(event, hash);
			// Only the network session receives the custom dimension.
			mLocalyticsNetworkSession.tagEvent(event, hash, mCustomDimensionsForNetworkSession);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Exception thrown in LocalyticsWrapper.tagEvent(): " + e.getMessage());
		}
	}
	
	
	private void open() {
		try {
			mLocalyticsAppSession.open();
			mLocalyticsNetworkSession.open(mCustomDimensionsForNetworkSession);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Exception thrown in LocalyticsWrapper.open(): " + e.getMessage());
		}
	}
	
	/**
	 * Both closes share one try, so if the app session throws, the network session is not closed.
	 * open and upload work the same way.
	 */
	private void close() {
		try {
			mLocalyticsAppSession.close();
			mLocalyticsNetworkSession.close(mCustomDimensionsForNetworkSession);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Exception thrown in LocalyticsWrapper.close(): " + e.getMessage());
		}
	}
	
	private void upload() {
		try {
			mLocalyticsAppSession.upload();
			mLocalyticsNetworkSession.upload();
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Exception thrown in LocalyticsWrapper.upload(): " + e.getMessage());
		}
	}

	// Event types
	public static final int METRIC = 0;
	/**
	 * unwindQueue checks only for METRIC, so any other value, not just this one, replays as a
	 * screen.
	 */
	public static final int METRIC_SCREEN = 1;
	
}
