/*
 * Stand-in for the Localytics analytics library, which no package registry serves. It is not part
 * of the SDK: it keeps what is tagged while the session is open, and upload() writes each kept
 * item to the Android log under this tag, with the app key, and clears them.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
    private static final String TAG = "LocalyticsSession";

    private final String mAppKey;
    private final List<String> mItems = new ArrayList<String>();
    private boolean mOpen = false;

    public LocalyticsSession(Context context, String appKey) {
        mAppKey = appKey;
    }

    public void open() {
        open(null);
    }

    public void open(List<String> customDimensions) {
        mOpen = true;
        keep("open " + customDimensions);
    }

    public void close() {
        close(null);
    }

    public void close(List<String> customDimensions) {
        keep("close " + customDimensions);
        mOpen = false;
    }

    public void tagScreen(String screen) {
        keep("screen " + screen);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        tagEvent(event, attributes, null);
    }

    public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions) {
        keep("event " + event + " " + attributes + " " + customDimensions);
    }

    public void upload() {
        for (String item : mItems) {
            Log.i(TAG, mAppKey + ": " + item);
        }
        mItems.clear();
    }

    private void keep(String item) {
        if (mOpen) {
            mItems.add(item);
        }
    }
}
