/*
 * Tests the JSON bridge that hub pages use to reach native classes. Each call names the calling
 * layer, a call id, a target class, a method and its arguments, and the answer script is compared
 * with answer(). Cases cover layer readiness and visibility, animated frames, evaluating script in
 * another layer, which classes are reachable, Storage values, state and queues, key filtering, and
 * the sending overlay drawn above the layers.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BridgeTest extends SdkTest {
    /**
     * Builds a layer's callback script. For example, answer(3, "true") gives FPNativeCallback(3,
     * {"result":true}, false). A null json gives an empty object, FPNativeCallback(3, {}, false),
     * for a call with no result.
     */
    static String answer(int id, String json) {
        return "FPNativeCallback(" + id + ", {" + (json == null ? "" : "\"result\":" + json) + "}, false)";
    }

    @Test
    public void layersReportReadinessAndVisibilityAndNotifyTheRegisteredLayer() throws Exception {
        start("http://127.0.0.1:9");
        // Before readyAll no layer has reported ready, so the hub reads as not ready. Afterwards
        // the same question answers true.
        assertEquals(answer(1, "false"), call("login", 1, "FPAPI", "webViewIsReady", "hub"));
        readyAll();
        assertEquals(answer(2, "true"), call("login", 2, "FPAPI", "webViewIsReady", "hub"));

        // The hub registers for show notifications, so the login layer showing itself must reach
        // the hub as onShowNotification("login", true).
        call("hub", 0, "FPAPI", "webViewRegisterForShowNotifications");
        call("login", 0, "FPAPI", "webViewShow", "self", true);
        // "self" resolves to the calling layer. Login was shown and answers true, while the hub
        // was never shown.
        assertEquals(answer(3, "true"), call("login", 3, "FPAPI", "webViewIsVisible", "self"));
        assertEquals(answer(4, "false"), call("login", 4, "FPAPI", "webViewIsVisible", "hub"));
        assertTrue(lastScript("hub").contains("onShowNotification(\"login\", true)"));
    }

    @Test
    public void setFrameAnimatesToTheLastRequestedFrameAndStoresIt() throws Exception {
        start("http://127.0.0.1:9");
        readyAll();
        // Two requests for the hub's frame come in a row. The later one, from login at (10,20)
        // with size 300x400, is where the layer ends.
        call("hub", 0, "FPAPI", "webViewSetFrame", "self", 500, 600, 300, 400, false);
        call("login", 0, "FPAPI", "webViewSetFrame", "hub", 10, 20, 300, 400, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(10f, layer("hub").getX(), 0f);
        assertEquals(20f, layer("hub").getY(), 0f);
        // The stored Rect is left, top, left+width, top+height, giving 10+300=310 and 20+400=420.
        // Slot 2 holds the hub's frame.
        assertEquals(new Rect(10, 20, 310, 420), FPAPI.gSetFrame[2]);
        assertFalse(layer("hub").animatingFrame);
    }

    @Test
    public void evalIntoAnotherLayerAnswersWithACallIdAndOnlySendsWithout() throws Exception {
        List<String> asked = new ArrayList<>();
        // Stub pages record each evaluated script together with its layer name, and every script
        // answers 42.
        pages = (layer, js) -> { asked.add(layer + " " + js); return "42"; };
        start("http://127.0.0.1:9");
        // a layer that is not ready is not asked
        assertEquals(answer(5, "\"\""), call("login", 5, "FPAPI", "webViewEval", "hub", "score()"));
        assertTrue(asked.isEmpty());

        readyAll();
        assertEquals(answer(6, "\"42\""), call("login", 6, "FPAPI", "webViewEval", "hub", "score()"));
        assertEquals(1, asked.size());
        // The evaluated script first sets gCaller to the asking layer's name, then returns the
        // expression's value.
        assertTrue(asked.get(0).startsWith("hub ") && asked.get(0).contains("gCaller = \"login\"; return (score())"));

        // With call id 0 no callback comes back. The script is only pushed to the hub page, not
        // evaluated through the stub, so asked stays at one.
        assertEquals("", call("login", 0, "FPAPI", "webViewEval", "hub", "ping()"));
        assertEquals(1, asked.size());
        assertTrue(lastScript("hub").contains("gCaller = \"login\"; return (ping())"));
    }

    @Test
    public void pagesReachOnlyTheBridgeClassesAndAFailedCallIsAnsweredEmpty() throws Exception {
        start("http://127.0.0.1:9");
        // Config is not among the classes pages may call. The call is still answered, with no
        // result.
        assertEquals(answer(1, null), call("hub", 1, "Config", "GetDefaultServer"));
    }

    @Test
    public void storageKeepsValuesStateAndQueuesInOrder() throws Exception {
        start("http://127.0.0.1:9");
        // Call id 0 is used for writes that need no answer. The key, with its slash, underscore
        // and dash, is accepted.
        call("hub", 0, "Storage", "setValue", "game/k_1-x", "v");
        assertEquals(answer(1, "\"v\""), call("hub", 1, "Storage", "getValue", "game/k_1-x"));

        call("hub", 0, "Storage", "setState", "s", "a", "1");
        call("hub", 0, "Storage", "setState", "s", "b", "2");
        assertEquals(answer(2, "\"1\""), call("hub", 2, "Storage", "getState", "s", "a"));
        call("hub", 0, "Storage", "clearState", "s", "a");
        assertEquals(answer(3, null), call("hub", 3, "Storage", "getState", "s", "a"));
        // moveState carries the rest of section s, here b=2, over to t. After the move, s is not
        // readable as a plain value.
        assertEquals(answer(4, "true"), call("hub", 4, "Storage", "moveState", "s", "t"));
        assertEquals(answer(5, "\"2\""), call("hub", 5, "Storage", "getState", "t", "b"));
        assertEquals(answer(6, null), call("hub", 6, "Storage", "getValue", "s"));

        // Queue q is first in, first out. Peek does not remove; d, appended after two pops, comes
        // out after c; and a pop of the empty queue gives no result.
        for (String v : new String[] {"a", "b", "c"}) call("hub", 0, "Storage", "appendQueue", "q", v);
        assertEquals(answer(7, "\"a\""), call("hub", 7, "Storage", "peekQueue", "q"));
        assertEquals(answer(8, "\"a\""), call("hub", 8, "Storage", "popQueue", "q"));
        assertEquals(answer(9, "\"b\""), call("hub", 9, "Storage", "popQueue", "q"));
        call("hub", 0, "Storage", "appendQueue", "q", "d");
        assertEquals(answer(10, "\"c\""), call("hub", 10, "Storage", "popQueue", "q"));
        assertEquals(answer(11, "\"d\""), call("hub", 11, "Storage", "popQueue", "q"));
        assertEquals(answer(12, null), call("hub", 12, "Storage", "popQueue", "q"));
    }

    @Test
    public void storageRefusesKeysOutsideTheSafeCharacters() throws Exception {
        start("http://127.0.0.1:9");
        // Keys with a parent segment, a dot or a space are dropped. The read finds nothing and no
        // file is created under FPStorage.
        for (String key : new String[] {"../escaped", "a.b", "a b"}) {
            call("hub", 0, "Storage", "setValue", key, "x");
            assertEquals(answer(1, null), call("hub", 1, "Storage", "getValue", key));
            assertFalse(key, new File(FileUtils.getFpNonAssetsPath() + "FPStorage/" + key).exists());
        }
    }

    @Test
    public void sendingScreenCoversTheLayersUntilTheLastLabelIsPopped() throws Exception {
        start("http://127.0.0.1:9");
        readyAll();
        // the layers are up, the game logs in and the hub shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The SDK's worker looper is drained as well as the main one, so tasks posted to either
        // have run before login.
        shadowOf(FPAPI.get().workerHandler.getLooper()).idle();
        Fingerprint.GetAPI().setDelegate(new RecordingDelegate());
        Fingerprint.GetAPI().login();
        call("hub", 0, "FPAPI", "webViewShow", "self", true);
        assertEquals(View.VISIBLE, layer("hub").getVisibility());

        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        call("hub", 0, "SendingScreen", "showSendingScreen", true, "Saving");
        View overlay = root.getChildAt(root.getChildCount() - 1);
        call("hub", 0, "SendingScreen", "showSendingScreen", true, "Sending");
        TextView label = (TextView) ((ViewGroup) overlay).getChildAt(1);
        // Two labels were pushed, Saving then Sending. The overlay is the root's last child, above
        // the hub layer, and shows the newest label.
        assertTrue(root.indexOfChild(overlay) > root.indexOfChild(layer("hub")));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Sending", label.getText().toString());

        // Popping Sending brings Saving back with the overlay still attached. Popping the last
        // label detaches it.
        call("hub", 0, "SendingScreen", "showSendingScreen", false, "Sending");
        assertEquals(root, overlay.getParent());
        assertEquals("Saving", label.getText().toString());
        call("hub", 0, "SendingScreen", "showSendingScreen", false, "Saving");
        assertNull(overlay.getParent());

        // a hub refresh under the overlay keeps it shown only while the layers start again
        call("hub", 0, "SendingScreen", "showSendingScreen", true, "Saving");
        call("hub", 0, "Updater", "refresh");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        readyAll();
        // After the layers report ready again, the overlay stays attached to the root but is
        // INVISIBLE.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }
}
