/*
 * Stand-in for the Fiksu ad-tracking library, which no package registry serves. It is not part of
 * the SDK: it only logs what the SDK asks of it.
 */
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class FiksuTrackingManager {
    private static final String TAG = "FiksuTrackingManager";

    public static void initialize(Application application) {
        Log.i(TAG, "initialize " + application.getPackageName());
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        Log.i(TAG, "uploadRegistrationEvent " + context.getPackageName() + " <" + username + ">");
    }
}
