/*
 * A bare Activity that passes each of its lifecycle steps to the SDK singleton and hands it the
 * static options on create, so that tests can drive the SDK through Robolectric.
 */
package com.melrania;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

/** A game's Activity as it embeds the SDK (test-only). */
public class GameActivity extends Activity {
    /**
     * This is static so that a test can set it before Robolectric builds the Activity, because
     * onCreate reads it during setup.
     */
    static JSONObject options = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fingerprint.GetAPI().onCreate(this, options);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Fingerprint.GetAPI().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Fingerprint.GetAPI().onPause();
    }

    @Override
    protected void onDestroy() {
        Fingerprint.GetAPI().onDestroy();
        super.onDestroy();
    }
}
