package com.melrania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.melrania.example.ExampleGameActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

/**
 * Runs the example game under Robolectric (mvn -q -B test -Pexample): the platform server stand-in
 * on loopback, the game's Activity, the hub pages' part, a few of the game's calls, and prints
 * what came back. In package com.melrania for FileUtils.init and the layers (FPAPI.gWebView).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer();
        try {
            server.registerApp("com.melrania", "example-app", "example-analytics-key");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class);
            FileUtils.init(controller.get());
            Storage.setState("app", "server", server.url());
            controller.setup();
            printLayers("the layers loaded");

            // The pages' part: each layer says it is ready; the SDK then runs the deferred login.
            for (int i = 0; i < FPAPI.LAYER_COUNT; i++) {
                bridge(i, "FPAPI", "webViewReady");
            }
            waitFor(() -> FPAPI.get().canBeVisible());

            Fingerprint.GetAPI().openHub("hub:friends", new JSONObject().put("from", "example"));
            Fingerprint.GetAPI().metric("level_complete", new JSONObject().put("level", 3));
            int upload = Fingerprint.GetAPI().upload("png", new byte[] {1, 2, 3});
            System.out.println("game: upload id " + upload);
            waitFor(() -> UploadData.gActiveUploadsDict == null);
            idle(); // the delegate's onUploadComplete comes through the UI thread
            printLayers("last script each layer got");
            controller.pause().stop().destroy();

            System.out.println("server requests: " + server.requests());
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSession")) {
                System.out.println("analytics: " + item.msg);
            }
        } finally {
            server.stop();
        }
    }

    /** A hub page's bridge call on layer i, as the page sends it. */
    private static void bridge(int i, String target, String method, Object... args) throws Exception {
        FPAPI.gWebView[i].setResult(new JSONObject().put("bNewType", true).put("target", target)
                .put("method", method).put("arguments", new JSONArray(args)).put("nativeCallID", 1).toString());
        idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the SDK did not get there in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printLayers(String title) {
        System.out.println(title + ":");
        for (int i = 0; i < FPAPI.LAYER_COUNT; i++) {
            FPWebView layer = FPAPI.gWebView[i];
            System.out.println("  " + FPAPI.names[i] + ": " + (layer == null ? "(gone)" : shadowOf(layer).getLastLoadedUrl()));
        }
    }
}
