/*
 * Drives the SDK's update and file calls against the local platform server, whose addUpdate
 * registers zipped hub files. startAndRunUpdater queues every AsyncTask and runs them one at a
 * time, reading the updater's stage and percent through the bridge after each. stopAndResume then
 * cycles the activity so that an applied update is loaded. The other tests call Updater's bridge
 * methods, parse FPNativeCallback strings with result() or collect polled answers with
 * callbacks(), and inspect files at paths resolved by Updater.getPath.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Auto-update (NativeUpdater) and the hub's file calls (Updater) through the bridge. */
public class UpdaterTest extends SdkTest {
    /**
     * The list is synchronized because the executor appends from whichever thread submits a task,
     * while the loop removes tasks on the test thread.
     */
    final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<Runnable>());

    /** Starts the game with AsyncTasks queued, then runs each on its own thread, the page reading NativeUpdater.getState after each. */
    private List<String> startAndRunUpdater() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        start(server.url());
        List<String> states = new ArrayList<>();
        // The loop runs until the queue is empty, so a task that submits the next step while it
        // runs is also picked up. The join waits at most ten seconds per task.
        while (!tasks.isEmpty()) {
            Thread task = new Thread(tasks.remove(0));
            task.start();
            task.join(10000);
            // A missing stage reads as 0 through optInt, but a missing percent throws from getInt.
            JSONObject state = (JSONObject) result(call("hub", 4, "NativeUpdater", "getState"));
            states.add(state.optInt("stage") + ":" + state.getInt("percent"));
        }
        assertNull(NativeUpdater.gUpdaterState);
        return states;
    }

    /** The game comes back to the front after a stop. */
    private void stopAndResume() {
        controller.pause().stop().restart().start().resume();
    }

    static Object result(String callback) throws Exception {
        // Takes the text between the first and the last ", ". For FPNativeCallback(11,
        // {"result":100}, false) that is {"result":100}, whose result is 100.
        return new JSONObject(callback.substring(callback.indexOf(", ") + 2, callback.lastIndexOf(", "))).opt("result");
    }

    private String read(String uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static File file(String path) {
        return new File(Updater.getPath(path));
    }

    static void write(String path, String text) throws Exception {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String text(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void autoUpdateIsAppliedOnTheNextResume() throws Exception {
        server.addUpdate("overlay", "minor", "hub", "1.1", Map.of("index_android.html", "<div>Hub 1.1</div>"));
        // Catalog, GetUpdates, download, unzip
        assertEquals("[0:0, 1:0, 2:0, 3:100]", startAndRunUpdater().toString());
        // Until the next resume, the running hub still shows the page it started with.
        assertTrue(read(lastScript("hub")).contains(">Hub</div>"));
        FPWebView hub = layer("hub");

        stopAndResume();
        assertNotSame(hub, layer("hub"));
        assertEquals("<div>Hub 1.1</div>", read(lastScript("hub")));
        JSONObject versions = (JSONObject) result(call("hub", 5, "Updater", "getVersions"));
        assertEquals("1.1", versions.getJSONObject("minor").getString("hub"));
    }

    @Test
    public void updateReplacesDeletesAndIgnoresParentPaths() throws Exception {
        // FileUtils is set up from a separately built activity because the version files are
        // written here before start runs.
        FileUtils.init(Robolectric.buildActivity(GameActivity.class).get());
        write("minor/hub/version.txt", "1.5");
        write("minor/hub/index_android.html", "minor");
        server.addUpdate("replace", "major", "hub", "2.0", Map.of("index_android.html", "major"));
        server.addUpdate("delete", "minor", "hub", "0", Map.of());
        // This update's layer is "..", and the check below expects nothing at ../hub, so a parent
        // path in an update is not followed.
        server.addUpdate("overlay", "..", "hub", "6.6", Map.of("index_android.html", "outside"));
        startAndRunUpdater();

        stopAndResume();
        assertEquals("major", read(lastScript("hub")));
        assertFalse(file("minor/hub").exists());
        assertFalse(file("../hub").exists());
        assertEquals("2.0", Updater.getVersions().getJSONObject("major").getString("hub"));
    }

    /** A page's call whose answers come through pollCallback until the last one (bKeep false). */
    private static List<String> callbacks(int id, String method, Object... args) throws Exception {
        List<String> answers = new ArrayList<>();
        String answer = call("hub", id, "Updater", method, args);
        long deadline = System.currentTimeMillis() + 10000;
        // An answer ending in ", false)" is the last one, and empty polls are skipped. Between
        // polls the test sleeps and calls idle(), and it fails after ten seconds.
        while (!answer.endsWith(", false)")) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            if (!answer.isEmpty()) answers.add(answer);
            Thread.sleep(10);
            idle();
            answer = layer("hub").pollCallback();
        }
        answers.add(answer);
        return answers;
    }

    @Test
    public void hubDownloadsAndUnzipsWithProgress() throws Exception {
        start("http://127.0.0.1:9");
        // in place, so that a task ends before the call returns, as a quick one may on a device
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = server.addUpdate("overlay", "minor", "pack", "3.0", Map.of("img/a.txt", "A"));
        List<String> download = callbacks(11, "download", url, "dl/pack.zip");
        assertEquals("FPNativeCallback(11, {\"result\":100}, false)", download.get(download.size() - 1));
        List<String> unzip = callbacks(12, "unzip", "dl/pack.zip", "dl/out");
        // Progress stops at 99 with bKeep true; only the completion carries 100 with false.
        assertEquals("[FPNativeCallback(12, {\"result\":99}, true), FPNativeCallback(12, {\"result\":100}, false)]",
                unzip.subList(unzip.size() - 2, unzip.size()).toString());
        // Entries sit under the update's name inside the zip, so they land under dl/out/pack.
        assertEquals("A", text("dl/out/pack/img/a.txt"));
        assertEquals("3.0", text("dl/out/pack/version.txt"));

        // The server answers 404 for an unknown file, so the download's only answer is a final -1,
        // with no progress before it.
        assertEquals("[FPNativeCallback(13, {\"result\":-1}, false)]", callbacks(13, "download", url + ".missing", "dl/x.zip").toString());
        assertEquals("[FPNativeCallback(14, {\"result\":-1}, false)]", callbacks(14, "unzip", "dl/x.zip", "dl/x").toString());
    }

    @Test
    public void deleteIfOlderRemovesOverlaysOlderThanMajorOrSeed() throws Exception {
        start("http://127.0.0.1:9");
        write("minor/hub/version.txt", "1.5");
        write("major/hub/version.txt", "2.0");
        call("hub", 0, "Updater", "deleteIfOlder");
        // Minor 1.5 is older than major 2.0, so only the minor directory goes.
        assertFalse(file("minor/hub").exists());
        assertTrue(file("major/hub").exists());

        write("minor/hub/version.txt", "0.9");
        write("major/hub/version.txt", "0.5");
        call("hub", 0, "Updater", "deleteIfOlder");
        // Both directories go even though minor 0.9 is newer than major 0.5, so this removal comes
        // from the seed comparison named in the test.
        assertFalse(file("minor/hub").exists());
        assertFalse(file("major/hub").exists());
    }

    @Test
    public void overlayMergesAndReplaceSwapsDirectories() throws Exception {
        start("http://127.0.0.1:9");
        write("d/a.txt", "old");
        write("d/keep.txt", "keep");
        write("s/a.txt", "new");
        write("s/sub/b.txt", "b");
        assertEquals("FPNativeCallback(1, {\"result\":true}, false)", call("hub", 1, "Updater", "overlayDirectory", "d", "s"));
        // The overlay overwrote a.txt, kept keep.txt, added sub/b.txt and removed the source
        // directory.
        assertEquals("new keep b", text("d/a.txt") + " " + text("d/keep.txt") + " " + text("d/sub/b.txt"));
        assertFalse(file("s").exists());

        write("s/c.txt", "c");
        assertEquals("FPNativeCallback(2, {\"result\":true}, false)", call("hub", 2, "Updater", "replaceDirectory", "d", "s"));
        // Replace drops everything d held and leaves only what s held.
        assertEquals("[c.txt]", Arrays.toString(file("d").list()));
        assertFalse(file("s").exists());
    }

    @Test
    public void unzipSendsNoProgressAfterItsCompletion() throws Exception {
        FileUtils.init(Robolectric.buildActivity(GameActivity.class).get());
        file("z").mkdirs();
        // The two empty entries let progress be reported partway through, before completion.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file("z/a.zip")))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.putNextEntry(new ZipEntry("b.txt"));
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> calls = new ArrayList<>();
        Unzipper.unzip(file("z/a.zip").getPath(), file("z/out").getPath(), new Unzipper.UnzipperDelegate() {
            public void onUnzipProgress(int percent, int id) { calls.add("" + percent); }
            public void onUnzipComplete(boolean ok, int id) { calls.add("done " + ok); }
        });
        idle();
        // With tasks run in place, the last two calls must be 100 and then the completion, with no
        // progress after it.
        assertEquals("[100, done true]", calls.subList(calls.size() - 2, calls.size()).toString());
    }
}
