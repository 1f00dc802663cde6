package com.melrania;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the game's integration of the SDK. Each problem is logged as an error, and all that one
 * check found are shown together in one alert.
 */
public class ValidateGame {
	private static final String TAG = "ValidateGame";

	/**
	 * The resources that the SDK looks up by name with the current settings: the raw "fp" archive
	 * when Config.USE_FP_ZIP_FILE is on. The raw "fp_config" is optional and is not reported.
	 */
	static void validateFingerprintResFiles() {
		Activity activity = FPAPI.get().getActivity();
		List<String> problems = new ArrayList<String>();
		if (Config.USE_FP_ZIP_FILE &&
				activity.getResources().getIdentifier("fp", "raw", activity.getPackageName()) == 0) {
			problems.add("the raw resource \"fp\" is missing");
		}
		report(problems);
	}

	/**
	 * The hub page that every layer loads, the content provider under the app's package name, the
	 * SDK's activities and the game_id meta-data.
	 */
	static void validateFingerprintAssetsAndManifestEntries() {
		Activity activity = FPAPI.get().getActivity();
		PackageManager pm = activity.getPackageManager();
		List<String> problems = new ArrayList<String>();

		try {
			InputStream index = activity.getAssets().open("fingerprint/hub/index_android.html");
			index.close();
		} catch (Exception e) {
			problems.add("the asset fingerprint/hub/index_android.html is missing");
		}

		String authority = activity.getApplication().getPackageName();
		ProviderInfo provider = pm.resolveContentProvider(authority, 0);
		if (provider == null || !FPContentProvider.class.getName().equals(provider.name)) {
			problems.add("the provider " + FPContentProvider.class.getName() + " is not registered with the authority " + authority);
		}

		Class<?>[] activities = { FPVideo.class, FPShimActivity.class };
		for (Class<?> c : activities) {
			try {
				pm.getActivityInfo(new ComponentName(activity, c), 0);
			} catch (PackageManager.NameNotFoundException e) {
				problems.add("the activity " + c.getName() + " is not declared");
			}
		}

		if (Config.GAME_ID == null) {
			problems.add("the meta-data game_id is missing");
		}
		report(problems);
	}

	/**
	 * The server answered the bootstrap request with no data: the package is not known to the
	 * platform.
	 */
	static void bootstrapError() {
		List<String> problems = new ArrayList<String>();
		problems.add("the server does not know the package " + FPAPI.get().getActivity().getApplication().getPackageName());
		report(problems);
	}

	static void validateAppId(String appId) {
		List<String> problems = new ArrayList<String>();
		if (appId == null || appId.length() == 0) {
			problems.add("the server gave an empty app id");
		}
		report(problems);
	}

	private static void report(List<String> problems) {
		if (problems.isEmpty()) {
			return;
		}
		StringBuilder message = new StringBuilder("Fingerprint SDK integration error:");
		for (String problem : problems) {
			FPAPI.fpLog('e', TAG, problem);
			message.append("\n- ").append(problem);
		}
		FPAPI.get().showAlert(message.toString());
	}
}
