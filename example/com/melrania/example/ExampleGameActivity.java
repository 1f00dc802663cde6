/*
 * Embeds the SDK in a game Activity. It forwards each lifecycle step and the back press to
 * Fingerprint.GetAPI(), after setting itself as the delegate and passing landscape options to the
 * SDK's onCreate. It prints every delegate callback with a "game: " prefix.
 */
package com.melrania.example;

import android.app.Activity;
import android.os.Bundle;

import com.melrania.Fingerprint;
import com.melrania.FingerprintAPIDelegate;

import org.json.JSONObject;

/** A game's Activity as it embeds the SDK: the game's part and no more. */
public class ExampleGameActivity extends Activity implements FingerprintAPIDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate is set before the SDK's onCreate and login, so both of those calls run with
        // this Activity already registered.
        Fingerprint.GetAPI().setDelegate(this);
        try {
            // Building the options can throw the checked JSONException. Any exception here, from
            // the options or from the SDK, is rethrown unchecked and ends onCreate.
            Fingerprint.GetAPI().onCreate(this, new JSONObject().put("bLandscape", true));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Deferred by the SDK until its layers are ready.
        Fingerprint.GetAPI().login();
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
        // The SDK is told first and super runs after. The other lifecycle methods call super
        // first.
        Fingerprint.GetAPI().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the SDK says it handled the press, the default handling is skipped, so the Activity
        // is not finished.
        boolean handled = Fingerprint.GetAPI().onBackPressed();
        print("back button handled by the SDK: " + handled);
        if (!handled) {
            super.onBackPressed();
        }
    }

    private static void print(String line) {
        System.out.println("game: " + line);
    }

    // The delegate: each callback is printed.
    public void onLoginComplete() { print("onLoginComplete"); }
    public void onUIOpen() { print("onUIOpen"); }
    public void onUIComplete(String mode) { print("onUIComplete " + mode); }
    public void onUploadComplete(int id, boolean ok, String url) { print("onUploadComplete " + id + " " + ok + " " + url); }
    public void onSendMessageResponse(JSONObject message) { print("onSendMessageResponse " + message); }
    public void onGameUpdate(JSONObject update) { print("onGameUpdate " + update); }
    public void onLoading(boolean loading) { print("onLoading " + loading); }
    public void onParentGate(boolean ok, JSONObject info) { print("onParentGate " + ok + " " + info); }
    public String onResolve(String href, JSONObject server, JSONObject client) {
        print("onResolve " + href);
        return server.toString(); // keep the server's copy
    }
}
