/*
 * These tests check bootstrap, metrics, uploads and request failures against the PlatformServer on
 * loopback. Each test starts the game with that server's URL. They then wait on what the SDK
 * leaves behind: analytics log lines, stored app state, alert dialogs, delegate callbacks and the
 * server's request list. Some tests replace the endpoint with a plain HTTP server or a raw socket
 * to cover bad answers.
 */
package com.melrania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Bootstrap and analytics, and upload, against the platform server stand-in. */
public class ServerJobsTest extends SdkTest {

    static List<String> analytics() {
        List<String> items = new ArrayList<>();
        // Analytics calls are checked through the lines they log under this tag, each one being
        // "key: event …" or "key: screen …".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSession")) {
            items.add(item.msg);
        }
        return items;
    }

    @Test
    public void bootstrapStartsAnalyticsAndReplaysEarlierMetrics() throws Exception {
        // The server gives this package app id "app7" and analytics key "key7".
        server.registerApp("com.melrania", "app7", "key7");
        // These metrics are sent before start, so they have to wait and be replayed once bootstrap
        // has stored the key.
        Fingerprint.GetAPI().metric("early", new JSONObject().put("a", "1"));
        Fingerprint.GetAPI().metricScreen("title");
        start(server.url());
        // The SDK's own network key is logged alongside the app's key, so every event is checked
        // under both.
        String network = com.melrania.Config.LOCALYTICS_PLATFORM_APPKEY + ": ";
        waitFor(() -> analytics().contains(network + "screen title"));
        assertTrue(server.requests().contains("Catalog"));
        assertEquals("app7", Storage.getState("app", "appId"));
        assertEquals("key7", Storage.getState("app", "localytics"));
        // The copy sent to the network key carries the app id, as in "[app7]", and the app's own
        // copy does not.
        assertTrue(analytics().containsAll(List.of("key7: event early {a=1} null", "key7: screen title",
                network + "event early {a=1} [app7]")));

        Fingerprint.GetAPI().metric("late", null);
        call("hub", 0, "Helper", "metricScreen", "shop");
        controller.pause();
        // Metrics sent after bootstrap, including the hub's metricScreen, are checked once the
        // pause has run.
        assertTrue(analytics().containsAll(List.of("key7: event late null null", network + "event late null [app7]",
                "key7: screen shop", network + "screen shop")));
        // A successful bootstrap shows no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private String alertAfterBootstrap(boolean registered) throws Exception {
        // Registering with an empty app id makes the server known to the package but leaves it
        // with no id.
        if (registered) server.registerApp("com.melrania", "", "key7");
        start(server.url());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unknownPackageShowsBootstrapError() throws Exception {
        assertTrue(alertAfterBootstrap(false).contains("does not know the package com.melrania"));
    }

    @Test
    public void emptyAppIdShowsAlert() throws Exception {
        assertTrue(alertAfterBootstrap(true).contains("empty app id"));
    }

    private String upload(RecordingDelegate delegate, byte[] bytes) throws Exception {
        Fingerprint.GetAPI().setDelegate(delegate);
        int id = Fingerprint.GetAPI().upload("png", bytes);
        waitFor(() -> !delegate.calls.isEmpty());
        // Only the first callback counts. The text after its id prefix is "ok url".
        String call = delegate.calls.get(0);
        assertTrue(call, call.startsWith("onUploadComplete " + id + " "));
        return call.substring(("onUploadComplete " + id + " ").length());
    }

    @Test
    public void uploadGivesUrlServingTheBytes() throws Exception {
        start(server.url());
        byte[] bytes = {'P', 'N', 'G', '\n', 0, (byte) 0xff};
        String result = upload(new RecordingDelegate(), bytes);
        // The URL must be on the platform server.
        assertTrue(result, result.startsWith("true " + server.url() + "/"));
        // substring(5) skips the "true " prefix, and the fetched body must match the uploaded
        // bytes byte for byte.
        try (InputStream in = new URL(result.substring(5)).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void uploadAnswerWithoutHttpFails() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            // The body is 6 bytes long, matching "stored", and is not a URL.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("stored".getBytes());
            exchange.close();
        });
        plain.start();
        try {
            start(server.url());
            // The setting is changed after start, so bootstrap uses the platform server and only
            // the upload goes to this server.
            Storage.setState("app", "server", "http://127.0.0.1:" + plain.getAddress().getPort());
            // An answer that is not a URL fails the upload, with an empty url.
            assertEquals("false ", upload(new RecordingDelegate(), new byte[] {1}));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void endingTheUpdateSessionCancelsItsPendingRequest() throws Exception {
        server.addUpdate("overlay", "minor", "hub", "1.1", Map.of("index_android.html", "<div>Hub 1.1</div>"));
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the session can end while its requests
        // are still pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        start(server.url());
        NativeUpdater.endUpdateSession();
        // Catalog, then GetUpdates
        for (Runnable task : tasks) task.run();
        idle();
        // Only Catalog reached the server, because the GetUpdates request was cancelled when the
        // session ended.
        assertEquals(List.of("Catalog"), server.requests());
        assertNull(NativeUpdater.gUpdaterState);
        // Ending the session also clears the active-requests table.
        assertNull(FPRequest.gActiveFPRequestsDict);
    }

    @Test
    public void responseCutOffMidBodyFailsTheRequest() throws Exception {
        try (ServerSocket cutting = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (!cutting.isClosed()) {
                    try (Socket s = cutting.accept()) {
                        // Reads the request once, up to 8192 bytes, before answering.
                        s.getInputStream().read(new byte[8192]);
                        // The chunk header announces hex 20, which is 32 bytes, but only the 8
                        // bytes of {"appId" follow before the output is shut down.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n20\r\n{\"appId\"".getBytes());
                        s.shutdownOutput();
                        // Waits for the client to close its side, then accepts the next
                        // connection. The loop stops once the try-with-resources closes the
                        // socket.
                        s.getInputStream().readAllBytes();
                    } catch (Exception ignored) {
                    }
                }
            }).start();
            // each request, the start's Catalog and GetUpdates too, gets the cut-off answer
            start("http://127.0.0.1:" + cutting.getLocalPort());
            List<String> results = Collections.synchronizedList(new ArrayList<String>());
            FPRequest.requestAsynchronous("Catalog", new JSONObject(), (ok, body) -> results.add(ok + " " + body));
            waitFor(() -> !results.isEmpty());
            // The cut-off body fails the request, and the callback gets an empty body.
            assertEquals("false ", results.get(0));
        }
    }
}
