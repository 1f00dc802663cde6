/*
 * Returns the Settings.Secure ANDROID_ID, read through the context's content resolver on every
 * call.
 */
package com.melrania;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id, Settings.Secure.ANDROID_ID.
 */
public class DeviceId {

	public static String get(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
