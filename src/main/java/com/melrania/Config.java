package com.melrania;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	private static final String TAG = "Config";
	
	/**
	 * These are the defaults until init runs.
	 */
	public static boolean PRODUCTION = true;
	public static boolean DEBUG_LOGGING = false;
	public static String ASSETS_ROOT = "production";
	public static boolean FORCE_USE_SEED_ASSETS = false;
	
	public static final String DEV_IP = "10.1.10.49";
	public static final String DEV_SERVER = "http://" + DEV_IP + ":8080";
	public static final String LOCALYTICS_PLATFORM_APPKEY = "YOUR_LOCALYTICS_APP_KEY";
	public static String GAME_ID = "sdktest";
	public static String BUILD_TIME = "Wed Mar  5 17:54:22 PST 2014";
	public static final boolean USE_FP_ZIP_FILE = false;

	public static final boolean AIR_NATIVE_EXTENSION_ON_DESTROY_WORKAROUND = false;

	public static void init() {
		// loadConfig returns null when there is no storage directory, no config file, or the data
		// cannot be read or parsed.
		JSONObject fpConfig = loadConfig();
		// If no config file default to empty json object to allow all fields to default
		if (fpConfig == null) fpConfig = new JSONObject(); 

		Constants.MAGIC_URL = "content://"+FPAPI.get().getActivity().getApplication().getPackageName();
		
		//load Android Manifest meta data
		Bundle metaData = loadAppMetaData();

		// This is null when the manifest has no "game_id" meta-data.
		GAME_ID             = metaData.getString("game_id");
		PRODUCTION          = getConfigBoolean(fpConfig, "production", true);
		
		// Non-production turns both flags on only as defaults. An explicit "force_seed" or
		// "debug_logging" in the config still overrides them below, so this block must come before
		// those reads.
		if (PRODUCTION == false) {
			FPAPI.fpLog('i', TAG, ">>>>>>>>>>>>>>>>>> DEBUG MODE ENABLED <<<<<<<<<<<<<<<<<<");
			DEBUG_LOGGING = true;
			FORCE_USE_SEED_ASSETS = true;
		}
		
		FORCE_USE_SEED_ASSETS = getConfigBoolean(fpConfig, "force_seed",    FORCE_USE_SEED_ASSETS);
		DEBUG_LOGGING         = getConfigBoolean(fpConfig, "debug_logging", DEBUG_LOGGING);
		
		FPAPI.fpLog('i', TAG, "Fingerprint config settings:\n" + 
				"    PRODUCTION - " + PRODUCTION + "\n" +
				"    FORCE_USE_SEED_ASSETS - " + FORCE_USE_SEED_ASSETS + "\n" +
				"    DEBUG_LOGGING - " + DEBUG_LOGGING + "\n\n");

	}

	/**
	 * A file in the storage directory wins over the raw resource. If there is no storage directory
	 * at all, the raw resource is never tried.
	 */
	static JSONObject loadConfig() {
		File fpStorageDir = FileUtils.getFpStorageDir();
		
		if (fpStorageDir == null) {
			return null;
		}

		InputStream inStream = null;

		File configFile = new File(fpStorageDir, "fp_config");		
		// Look for a config file on external storage to allow tweaking config settings without recompiling app
		if (configFile.exists()) {
			FPAPI.fpLog('i', TAG, "loading Fingerprint config file found on external storage");

			try {
				inStream = new FileInputStream(configFile);
			} catch (FileNotFoundException e) {
				FPAPI.fpLog('e', TAG, "unable to open config file from external storage: ", e);
			}
		} else {
			// look for config file embedded in the apk
			FPAPI.fpLog('i', TAG, "loading Fingerprint config file found within app");

			//load raw config file resource
			Activity activity = FPAPI.get().getActivity();
			// getIdentifier returns 0 when there is no such resource. openRawResource then throws,
			// which is caught and leaves inStream null.
			int fpConfigId = activity.getResources().getIdentifier("fp_config", "raw", activity.getPackageName());
			try {
				inStream = activity.getResources().openRawResource(fpConfigId);
			} catch (Exception ignore) {} // If it doesn't exist, catch the exception and move on			
		}

		// If we didn't find such a file, exit with no config file settings
		if (inStream == null) {
			FPAPI.fpLog('d', TAG, "no config file found");			
			return null;
		}

		// Attempt to read the found config file
		JSONObject jsonConfigObject = null;
		try {
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			inStream.close();

			// The bytes are decoded as UTF-8 before parsing.
			String configData = new String(buffer, "UTF-8");
			FPAPI.fpLog('d', TAG, "loaded fingerprint config data: " + configData);
			jsonConfigObject = new JSONObject(configData);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "unable to read config data: ", e);
		}

		return jsonConfigObject;
	}

	/**
	 * Only a real JSON boolean is accepted. A string such as "true" is logged and the default is
	 * kept.
	 */
	private static boolean getConfigBoolean(JSONObject fpConfig, String key, boolean defaultValue) {
		Boolean configBoolean = defaultValue;
		Object configObject = getConfigObject(fpConfig, key);
		if (configObject instanceof Boolean) {
			configBoolean = (Boolean) configObject;
		} else if (configObject != null) {
			FPAPI.fpLog('e', TAG,
					"found config value for key <" + key + "> " +
							"but the value is not boolean"
			);
		}
		return configBoolean;
	}

	/**
	 * This returns null for a missing key. A key holding JSON null yields JSONObject.NULL, which
	 * is not null, so callers see it as a non-boolean value.
	 */
	private static Object getConfigObject(JSONObject fpConfig, String key) {
		Object configObject = null;
		if (fpConfig.has(key)) {
			try {
				configObject = fpConfig.get(key);
			} catch (JSONException e) {
				FPAPI.fpLog('e', TAG,
						"unable to get the value for key <" + key +
								">: " + e
				);
			}
		}
		return configObject;
	}

	/**
	 * This never returns null. An empty Bundle stands in when package info or meta-data is absent,
	 * so callers can read keys directly.
	 */
	private static Bundle loadAppMetaData() {
		//access the manifest using the package manager
		//this wants a Bundle, but if metaData is null just return the bundle
		Activity activity = FPAPI.get().getActivity();
		Bundle metaData = new Bundle();
		try {
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

			if (ai.metaData != null) {
				metaData = ai.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			//do nothing
		}
		
		return metaData;
	}
	
	/*
	 * Given configuration state we need to return the appropriate asset root to the caller.
	 * In production or local cases we simply return the MAGIC_URL.
	 * In debug cases we return the URL to the development server.
	 */
	public static String GetAssetsRoot() {
		if ("production".equals(ASSETS_ROOT)) {
			return Constants.MAGIC_URL;
		} else {
			// Any other ASSETS_ROOT value points at the development server built from DEV_IP.
			return DEV_SERVER;
		}
	}

	/*
	 * GetDefaultServer
	 * 
	 * Returns the default Fingerprint server based on whether this is a
	 * production build.
	 */
	public static String GetDefaultServer() {
		// This reads PRODUCTION as it stands after init, which the config file may have changed.
		if (Config.PRODUCTION) {
			return Constants.FINGERPRINT_PROD_SERVER;
		}
		return Config.DEV_SERVER;
	}

	/**
	 * Determine whether the application has Partner Mode enabled
	 * @return True if partner mode is enabled, false if not
	 */
	public static boolean GetIsPartnerModeEnabled() {
		boolean bResult = false;
		try {
			Bundle metaData = loadAppMetaData();
			// A missing "FPPartnerMode" key reads as false.
			bResult         = metaData.getBoolean("FPPartnerMode", false);
		} catch (Exception e) {
			bResult         = false;
		}
		return bResult;
	}
}
