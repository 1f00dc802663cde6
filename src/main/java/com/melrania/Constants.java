package com.melrania;

public class Constants {
	/**
	 * This is Android API level 9, for comparison with the running SDK level.
	 */
	public static final int ANDROID_BUILD_GINGERBREAD          = 9;

	//The following is not defined in the ActivityInfo fields until API9+
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

	/*
	 * Common Intents (App Context requests to Main Activity)
	 */
	public static final int INTENT_REQUEST_CONTACTS   = 1;
	public static final int INTENT_REQUEST_FACEBOOK   = 2;

	/*
	 * Game over results
	 */
	public static final String GAMEOVER_PLAYER1_WON = "PLAYER";
	public static final String GAMEOVER_PLAYER2_WON = "OPPONENT";
	public static final String GAMEOVER_TIE         = "NONE";
	
	/*
	 * SDK Constants
	 */
	/**
	 * Content URL root for the app's package, set in Config.init().
	 */
	public static String MAGIC_URL;

	/*
	 * Prod and QA Server locations
	 */
	public static final String FINGERPRINT_PROD_SERVER  = "https://sdk2-prod.sdkvendor.example";
	public static final String ASTRO_PROD_SERVER        = "https://partner1-prod.sdkvendor.example";
	public static final String SYLVAN_PROD_SERVER       = "https://partner2-prod.sdkvendor.example";
	public static final String SAMSUNG_PROD_SERVER      = "https://partner3-prod.sdkvendor.example";

	public static final String FINGERPRINT_QA_SERVER = "https://sdk2-qa.sdkvendor.example";
	public static final String ASTRO_QA_SERVER       = "https://partner1-qa.sdkvendor.example";
	public static final String SYLVAN_QA_SERVER      = "https://partner2-qa.sdkvendor.example";
	public static final String SAMSUNG_QA_SERVER     = "https://partner3-qa.sdkvendor.example";

	public static final String PARTNER_FINGERPRINT = "fingerprint";
	public static final String PARTNER_ASTRO       = "astro";
	public static final String PARTNER_SYLVAN      = "sylvan";
	public static final String PARTNER_SAMSUNG     = "samsung";

	public static final String SPLASH_SCREEN_ASTRO = "spash_astro";
	public static final String SPLASH_SCREEN_SYLVAN = "splash_sylvan";

}
