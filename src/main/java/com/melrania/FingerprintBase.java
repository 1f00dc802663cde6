/*
 * Forwards each lifecycle, login, metric, hub-button and data-deletion call unchanged to the FPAPI
 * object that FPAPI.get() returns. It holds no state of its own, so the order of calls and their
 * preconditions are FPAPI's.
 */
package com.melrania;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The calls that Fingerprint forwards through its base class; each goes to the same method of
 * FPAPI.get().
 */
public class FingerprintBase {

	public void onCreate(Activity parentActivity, JSONObject fpOptions)
	{
		FPAPI.get().onCreate(parentActivity, fpOptions);
	}

	public void onResume(Activity activity)
	{
		FPAPI.get().onResume(activity);
	}

	public void onPause()
	{
		FPAPI.get().onPause();
	}

	public void onDestroy()
	{
		FPAPI.get().onDestroy();
	}

	public boolean onBackPressed()
	{
		// True means the SDK consumed the back press. The caller then skips its default handling.
		return FPAPI.get().onBackPressed();
	}

	public void login()
	{
		FPAPI.get().login();
	}

	public void metricScreen(final String name)
	{
		FPAPI.get().metricScreen(name);
	}

	public void showHubButton(final boolean bVisible)
	{
		FPAPI.get().showHubButton(bVisible);
	}

	public void deleteData(String location)
	{
		FPAPI.get().deleteData(location);
	}
}
