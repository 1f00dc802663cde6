/*
 * These tests run the SDK inside a GameActivity and answer for the hub pages. They check how
 * lifecycle steps become suspend and resume scripts, how page bridge calls become delegate
 * callbacks and on which thread, and how game calls are routed to the login, hub and multiplayer
 * layers. They also check how back presses and avatar lookups depend on the pages' eval answers.
 * Most tests call start and then readyAll or launch, because scripts and layer visibility wait
 * until every page reports ready and onResume's polling has run.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GameApiTest extends SdkTest {
    static final String SERVER = "http://127.0.0.1:9";

    static Fingerprint fp() {
        return Fingerprint.GetAPI();
    }

    /** Lets onResume's polling (100 ms on Robolectric's clock, on fpworker) run, and the UI posts it makes, until done. */
    static void poll(BooleanSupplier done) throws Exception {
        // The polling is scheduled on Robolectric's clock, so the main looper's clock must move
        // 100 ms forward before any poll can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The poll itself runs on a real worker thread, so the wait is bounded by wall-clock time
        // (5 s), not by the looper clock.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(5);
        }
        // This fails the test if the condition never turned true before the deadline.
        assertTrue(done.getAsBoolean());
    }

    /** A login that comes before the pages are ready, then the pages get ready and the polling launches. */
    static void launch(FingerprintAPIDelegate delegate) throws Exception {
        fp().setDelegate(delegate);
        fp().login();
        // A login alone must not make the layers showable while the pages are not ready yet.
        assertFalse(FPAPI.get().canBeVisible());
        readyAll();
        poll(() -> FPAPI.get().canBeVisible());
    }

    @Test
    public void lifecycleLaunchesSuspendsResumesAfterStopAndRemovesLayers() throws Exception {
        start(SERVER);
        launch(new RecordingDelegate());
        // A pause must leave the suspend script as the last thing sent to the login page.
        controller.pause();
        assertTrue(lastScript("login").contains("FPSuspend()"));
        // A full stop, restart, start and resume cycle is used, so the resume work runs, unlike
        // the pause-only case in the next test.
        controller.stop().restart().start().resume();
        // FPResume arrives only through the polling, so the test waits for it instead of checking
        // at once.
        poll(() -> lastScript("login").contains("FPResume()"));

        FPWebView login = layer("login");
        controller.pause().stop().destroy();
        // After destroy, each of the four layer slots is null.
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(FPAPI.gWebView));
        // The login WebView is also removed from its parent view, not just dropped from the array.
        assertNull(login.getParent());
    }

    @Test
    public void pauseWithoutStopSkipsTheResumeWork() throws Exception {
        start(SERVER);
        launch(new RecordingDelegate());
        // A pause followed directly by a resume, with no stop in between.
        controller.pause().resume();
        // The flag is set right after that resume and stays set until the polling clears it.
        assertTrue(FPAPI.bypassPauseResume);
        poll(() -> !FPAPI.bypassPauseResume);
        idle();
        // FPSuspend is still the last login script, so a bypassed resume sends no FPResume.
        assertTrue(lastScript("login").contains("FPSuspend()"));
    }

    @Test
    public void delegateGetsLayerLoadingAndHubCallbacksOnUiThread() throws Exception {
        start(SERVER);
        RecordingDelegate d = new RecordingDelegate();
        launch(d);
        // Each call stands for one page bridge message with its own nativeCallID. Its arguments
        // are the JSONArray that callAPIDelegate unpacks.
        call("login", 1, "FPAPI", "webViewShow", "login", true);
        call("login", 2, "FPAPI", "setNextUICompleteMode", "played");
        call("login", 3, "FPAPI", "webViewShow", "login", false);
        call("hub", 4, "FPAPI", "callAPIDelegate", "onLoginComplete", new JSONArray());
        // In a selector-style name, each colon takes one argument from the array. For example,
        // "onParentGateInternal:details:" takes true and {"age":40} and turns them into
        // onParentGate(true, {"age":40}).
        call("hub", 5, "FPAPI", "callAPIDelegate", "onSendMessageResponse:", new JSONArray("[{\"id\":1}]"));
        call("hub", 6, "FPAPI", "callAPIDelegate", "onGameUpdate:", new JSONArray("[{\"turn\":2}]"));
        call("hub", 7, "FPAPI", "callAPIDelegate", "onParentGateInternal:details:", new JSONArray("[true,{\"age\":40}]"));
        // The final onLoading true and false pair in the expected list comes from this refresh and
        // the second readyAll after it.
        call("hub", 8, "Updater", "refresh");
        readyAll();
        idle();
        assertEquals(Arrays.asList("onLoading false", "onUIOpen", "onUIComplete played", "onLoginComplete",
                "onSendMessageResponse {\"id\":1}", "onGameUpdate {\"turn\":2}", "onParentGate true {\"age\":40}",
                "onLoading true", "onLoading false"), d.calls);
        // With default options, every callback runs on the main looper's thread.
        for (Thread t : d.threads) {
            assertSame(Looper.getMainLooper().getThread(), t);
        }
    }

    @Test
    public void delegateWorkerThreadOptionMovesCallbacksToWorker() throws Exception {
        // This test never calls readyAll or launch, because a hub bridge call alone is enough to
        // reach the delegate.
        start(SERVER, new JSONObject().put("bDelegateWorkerThread", true), null);
        RecordingDelegate d = new RecordingDelegate();
        fp().setDelegate(d);
        call("hub", 1, "FPAPI", "callAPIDelegate", "onLoginComplete", new JSONArray());
        // On the worker path the callback is posted to the worker's looper, so that looper must be
        // idled, not the main one.
        shadowOf(FPAPI.get().workerHandler.getLooper()).idle();
        assertEquals(Arrays.asList("onLoginComplete"), d.calls);
        assertSame(FPAPI.get().workerHandler.getLooper().getThread(), d.threads.get(0));
    }

    @Test
    public void loginWaitsForPagesThenForwardsLaunchOptionsAndLetsLayersShow() throws Exception {
        // The launch URL comes in as the intent extra "launchOptions".
        start(SERVER, new JSONObject(), new Intent().putExtra("launchOptions", "fp:open?game=7"));
        String loaded = lastScript("login");
        fp().setDelegate(new RecordingDelegate());
        fp().login();
        call("login", 1, "FPAPI", "webViewShow", "login", true);
        // Before the pages are ready, neither login nor webViewShow sends a script, so the last
        // script is still the one from the initial load.
        assertEquals(loaded, lastScript("login"));
        // The show request is kept back, and the layer stays INVISIBLE until canBeVisible.
        assertEquals(View.INVISIBLE, layer("login").getVisibility());
        readyAll();
        poll(() -> FPAPI.get().canBeVisible());
        // The launch options are forwarded as a JSON-quoted string to FPHandleUrl.
        assertTrue(lastScript("login").contains("FPHandleUrl(" + JSONObject.quote("fp:open?game=7") + ")"));
        assertEquals(View.VISIBLE, layer("login").getVisibility());
    }

    @Test
    public void gameCallsReachTheirPages() throws Exception {
        start(SERVER);
        readyAll();
        JSONObject o = new JSONObject("{\"a\":1}");
        // A "login:" prefix sends openHub to the login layer with the prefix stripped, so
        // "login:abc" becomes openHub("abc", …) there. A plain id goes to the hub.
        fp().openHub("login:abc", o);
        assertTrue(lastScript("login").contains("openHub(\"abc\", {\"a\":1})"));
        fp().openHub("abc", o);
        assertTrue(lastScript("hub").contains("openHub(\"abc\", {\"a\":1})"));
        fp().sendMessage("invite", o, true);
        assertTrue(lastScript("login").contains("sendMessage(\"invite\",{\"a\":1},true)"));
        fp().reportProgress("lvl", o);
        assertTrue(lastScript("login").contains("reportProgress(\"lvl\", {\"a\":1})"));
        // sendMove is the only call here that goes to the multiplayer layer. sendMessage and
        // reportProgress go to login, and parentGate and showHubButton go to the hub.
        fp().sendMove(o);
        assertTrue(lastScript("multiplayer").contains("sendMove({\"a\":1})"));
        fp().parentGate(o);
        assertTrue(lastScript("hub").contains("DoNativeParentGate({\"a\":1})"));
        fp().showHubButton(true);
        assertTrue(lastScript("hub").contains("showHubButton(true)"));
    }

    @Test
    public void showHubButtonCallsOnlyOnChangeAndIsRestoredAfterRestart() throws Exception {
        start(SERVER);
        readyAll();
        // Each parentGate call gives the hub a new last script, so the check after it shows
        // whether showHubButton sent anything.
        fp().parentGate(new JSONObject());
        fp().showHubButton(false);
        // showHubButton(false) sent nothing, which shows the button state already counted as
        // false.
        assertTrue(lastScript("hub").contains("DoNativeParentGate"));
        fp().showHubButton(true);
        fp().parentGate(new JSONObject());
        fp().showHubButton(true);
        // The second showHubButton(true) matches the state already recorded and sends no script.
        assertTrue(lastScript("hub").contains("DoNativeParentGate"));
        call("hub", 1, "Updater", "refresh");
        // After the hub refreshes and reports ready again, the recorded state true is sent again.
        readyAll();
        assertTrue(lastScript("hub").contains("showHubButton(true)"));
    }

    @Test
    public void backButtonAsksTheOpenLayerOrReturnsFalse() throws Exception {
        start(SERVER);
        launch(new RecordingDelegate());
        // With no layer shown, nothing is asked and the press is not handled.
        assertFalse(fp().onBackPressed());
        List<String> asked = new ArrayList<>();
        // ArrayList.add always returns true, so the condition records which layer was asked and
        // still answers "true" only to onBackButton scripts.
        pages = (layer, js) -> js.contains("onBackButton()") && asked.add(layer) ? "true" : "";
        call("login", 1, "FPAPI", "webViewShow", "login", true);
        assertTrue(fp().onBackPressed());
        assertEquals(Arrays.asList("login"), asked);
        // A null answer leaves the SDK waiting, so onBackPressed gives up and returns false.
        pages = (layer, js) -> null; // the page does not answer in time
        assertFalse(fp().onBackPressed());
    }

    @Test
    public void backButtonFalseFromTopmostLayerPressesHubButtonOnlyWhenHubIsOpen() throws Exception {
        start(SERVER);
        launch(new RecordingDelegate());
        List<String> asked = new ArrayList<>();
        pages = (layer, js) -> js.contains("onBackButton()") && asked.add(layer) ? "false" : "";
        call("login", 1, "FPAPI", "webViewShow", "login", true);
        // The login layer answers false and the hub is not open, so the press is not handled.
        assertFalse(fp().onBackPressed());
        call("hub", 2, "FPAPI", "webViewSetFrame", "hub", 0, 0, 300, 400, false);
        // Under Robolectric a WebView never gets its frame from layout: give it the one a device would.
        layer("hub").setBottom(activity.getWindow().getDecorView().getHeight());
        call("hub", 3, "FPAPI", "webViewShow", "hub", true);
        assertTrue(fp().onBackPressed());
        // The first press asked login. The second asked only the hub, which is now the topmost
        // layer.
        assertEquals(Arrays.asList("login", "hub"), asked);
        // Because the topmost layer answered false while the hub was open, the SDK presses the hub
        // button itself.
        assertTrue(lastScript("hub").contains("hubButtonPressed()"));
    }

    @Test
    public void avatarDescriptionIsCachedAndToppedUpWithGuestDefaults() throws Exception {
        start(SERVER);
        readyAll();
        // When the login page answers "", the result is the guest default.
        JSONObject guest = fp().avatarDescription();
        assertEquals("Guest", guest.getString("name"));
        assertTrue(guest.getBoolean("bGuest"));
        String ann = "{\"name\":\"Ann\",\"bGuest\":false}";
        pages = (layer, js) -> layer.equals("login") && js.contains("avatarDescription()") ? ann : "";
        // A page answer is returned as given, with nothing added.
        assertEquals(ann, fp().avatarDescription().toString());
        pages = (layer, js) -> "";
        // The page answers "" again, so the last answer is served from the cache, with guest
        // default fields such as id and partner filled in where the answer lacked them.
        JSONObject cached = fp().avatarDescription();
        assertEquals("Ann", cached.getString("name"));
        assertFalse(cached.getBoolean("bGuest"));
        assertEquals("boy1", cached.getString("id"));
        assertEquals("fingerprint", cached.getString("partner"));
    }

    @Test
    public void ndkDelegateSendsEachCallbackAsOneJsonMessage() throws Exception {
        start(SERVER);
        List<String> messages = new ArrayList<>();
        // The dispatcher is set before launch, so the onLoading callback that launch triggers is
        // also captured.
        fp().setDelegateDispatcher(messages::add);
        launch(new APIDelegateNDK());
        call("login", 1, "FPAPI", "webViewShow", "login", true);
        call("login", 2, "FPAPI", "setNextUICompleteMode", "done");
        call("login", 3, "FPAPI", "webViewShow", "login", false);
        idle();
        // Each callback becomes one JSON object, with "method" naming the callback and one key for
        // each argument, such as "mode" for onUIComplete.
        assertEquals(Arrays.asList("{\"method\":\"onLoading\",\"bLoading\":false}", "{\"method\":\"onUIOpen\"}",
                "{\"method\":\"onUIComplete\",\"mode\":\"done\"}"), messages);
    }
}
