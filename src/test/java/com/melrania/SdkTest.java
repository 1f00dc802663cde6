/*
 * This is the shared base for the SDK tests. Before each test it resets every SDK static, because
 * one class loader serves the whole run. It starts GameActivity with the stored server setting,
 * and it answers for the pages. Bridge calls go in as FPWebView results, and evals are answered by
 * a WebView shadow that passes each SDK script to the pages function. Helpers run the main looper
 * and read back the last script sent to each layer.
 */
package com.melrania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import platform.PlatformServer;

/**
 * Starts the SDK as a game does (GameActivity) and plays the hub pages' part: bridge calls through
 * FPWebView.setResult and pollCallback, and answers to the SDK's eval from the WebView's loadUrl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTest.HubPageShadow.class)
public abstract class SdkTest {
    /** The pages' answer to an eval: (layer name, script) gives the value, or null for no answer. */
    static volatile BiFunction<String, String, String> pages;

    /**
     * Set by start. The lifecycle tests step through it.
     */
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;
    /** The platform server stand-in on loopback, for the tests that talk to it. */
    protected PlatformServer server;

    /**
     * Replaces WebView.loadUrl for every WebView in the test run. It answers only the SDK's evals
     * on FPWebView layers.
     */
    @Implements(WebView.class)
    public static class HubPageShadow extends ShadowWebView {
        @RealObject WebView realWebView;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Only scripts that wrap their result in JSInterface.setReturnValue are evals that
            // wait for an answer. Other loads are just recorded.
            if (realWebView instanceof FPWebView && url.startsWith("javascript:JSInterface.setReturnValue")) {
                FPWebView layer = (FPWebView) realWebView;
                // The layer's index chooses its name in FPAPI.names, such as "login" or "hub",
                // which is passed to pages.
                String answer = pages.apply(FPAPI.names[layer.getIndex()], url);
                // A null answer means no reply, so the SDK's own timeout decides what happens
                // next.
                if (answer != null) {
                    layer.setReturnValue(answer);
                }
            }
        }
    }

    /** Records each delegate callback and the thread it came on. */
    static class RecordingDelegate implements FingerprintAPIDelegate {
        /**
         * These lists are synchronized because callbacks may arrive on the worker thread while the
         * test reads them.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        /**
         * While this is null, onResolve returns null, which a test treats as the game being unable
         * to resolve.
         */
        String resolveAnswer = null;

        private void record(String call) {
            calls.add(call);
            threads.add(Thread.currentThread());
        }
        public void onLoginComplete() { record("onLoginComplete"); }
        public void onUIOpen() { record("onUIOpen"); }
        public void onUIComplete(String mode) { record("onUIComplete " + mode); }
        public void onUploadComplete(int id, boolean ok, String url) { record("onUploadComplete " + id + " " + ok + " " + url); }
        public void onSendMessageResponse(JSONObject message) { record("onSendMessageResponse " + message); }
        public void onGameUpdate(JSONObject update) { record("onGameUpdate " + update); }
        public void onLoading(boolean loading) { record("onLoading " + loading); }
        public void onParentGate(boolean ok, JSONObject info) { record("onParentGate " + ok + " " + info); }
        public String onResolve(String href, JSONObject server, JSONObject client) {
            record("onResolve " + href);
            return resolveAnswer;
        }
    }

    @Before
    public void resetSdk() throws Exception {
        // By default every layer answers every eval with "".
        pages = (layer, js) -> "";
        server = new PlatformServer();
        // Marks external storage as mounted for the SDK under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The SDK keeps its state in statics, and one class loader serves the whole run.
        setStatic(FPAPI.class, "gInstance", null);
        Fingerprint.instance = null;
        // Each array gets a fresh copy with one slot per layer, so no WebView or frame is carried
        // over from an earlier test.
        FPAPI.gWebView = new FPWebView[FPAPI.LAYER_COUNT];
        FPAPI.gbWebViewVisible = new boolean[FPAPI.LAYER_COUNT];
        FPAPI.gSetFrame = new Rect[FPAPI.LAYER_COUNT];
        FPAPI.gNextUICompleteMode = null;
        FPAPI.gShowNotificationTarget = -1;
        FPAPI.now = -1;
        FPAPI.launchOptions = null;
        FPAPI.bypassPauseResume = false;
        setStatic(FPAPI.class, "gbSuppressMetrics", false);
        setStatic(Storage.class, "storagePath", null);
        setStatic(AssetCache.class, "cachePath", null);
        setStatic(LocalyticsWrapper.class, "eventsQueueArray", null);
        setStatic(SendingScreen.class, "gSendingScreenAdded", false);
        setStatic(SendingScreen.class, "gSendingScreenLabelStack", new LinkedList<String>());
        setStatic(Helper.class, "gFriendPickerResult", null);
        SendingScreen.gbStartingWebViews = false;
        NativeUpdater.gUpdaterState = null;
        NativeUpdater.gActiveDownload = -1;
        NativeUpdater.gActiveUnzip = -1;
        NativeUpdater.gActiveRequest = null;
        Updater.gSessions = null;
        FPNativeAudioPlayer.gActivePlayers = null;
        FPVideo.videoCompletionCallback = null;
        FPWebView.gCurrentNativeCallWebView = null;
        com.melrania.Config.FORCE_USE_SEED_ASSETS = false;
        com.melrania.Config.DEBUG_LOGGING = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in c itself, so the class that declares the
        // field must be given. setAccessible lets private statics be reset.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The game's start, with the stored server setting pointing at server. */
    protected GameActivity start(String server, JSONObject options, Intent intent) throws Exception {
        // Must be set before setup runs onCreate, which reads the options.
        GameActivity.options = options;
        controller = Robolectric.buildActivity(GameActivity.class, intent);
        // FileUtils and the server setting are prepared before setup, so the SDK already sees the
        // stored server when it starts.
        FileUtils.init(controller.get());
        Storage.setState("app", "server", server);
        // Robolectric's setup runs create, start, resume and the rest of a normal start in order.
        activity = controller.setup().get();
        return activity;
    }

    protected GameActivity start(String server) throws Exception {
        return start(server, new JSONObject(), null);
    }

    protected static FPWebView layer(String name) {
        return FPAPI.gWebView[FPAPI.webIndexFromName(name)];
    }

    /** A page's bridge call on a layer, as the page sends it; gives what pollCallback then returns. */
    protected static String call(String layer, int nativeCallID, String target, String method, Object... args) throws Exception {
        // The message has the shape a page would send, with the arguments in a JSONArray.
        JSONObject msg = new JSONObject().put("bNewType", true).put("target", target).put("method", method)
                .put("arguments", new JSONArray(args)).put("nativeCallID", nativeCallID);
        layer(layer).setResult(msg.toString());
        // Runs any work that the call posted to the main looper before the callback is collected.
        idle();
        return layer(layer).pollCallback();
    }

    /** Each page says it is ready. */
    protected static void readyAll() throws Exception {
        for (String name : FPAPI.names) {
            // The readiness calls all use nativeCallID 0.
            call(name, 0, "FPAPI", "webViewReady");
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls with a deadline, running the main looper between polls. */
    protected static void waitFor(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each wait, so a condition that never turns true fails
            // with "timed out" after about 10 s.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
    }

    /** The last script that the SDK sent to a layer. */
    protected static String lastScript(String layer) {
        // Evals go through loadUrl, so the last loaded URL is the last script.
        return shadowOf(layer(layer)).getLastLoadedUrl();
    }
}
