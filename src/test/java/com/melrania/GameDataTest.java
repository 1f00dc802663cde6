/*
 * These tests cover the SDK's game-data store. Each data id is stored under a key that the login
 * page supplies, and every local save or delete is sent back to that page as FPGameDataSend.
 * Server copies arrive through Helper.saveServerData, and loadData either takes a newer copy,
 * ignores an older one, or asks the game's delegate (Java or native) to resolve a conflict with
 * local changes. The stored record holds client_value, client_version and bModified, and the tests
 * read it straight from Storage.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GameDataTest extends SdkTest {
    /**
     * This captures the word-character id inside FPGameDataGetKey("…"). For example,
     * FPGameDataGetKey("level") captures level.
     */
    static final Pattern GET_KEY = Pattern.compile("FPGameDataGetKey\\(\"(\\w+)\"\\)");

    @Before
    public void startWithKeys() throws Exception {
        // The login page keys each data id "fp_<id>".
        pages = (layer, js) -> {
            Matcher m = GET_KEY.matcher(js);
            // Only the login layer answers key lookups, so "level" gets the key "fp_level". Every
            // other layer or script gets "".
            return layer.equals("login") && m.find() ? "fp_" + m.group(1) : "";
        };
        start("http://127.0.0.1:9");
        readyAll();
    }

    static JSONObject stored(String key) throws Exception {
        // Reads back the raw stored record for a key and parses it as JSON.
        return new JSONObject(Storage.getValue(key));
    }

    /** The hub records the server's copy of a package. */
    static void serverCopy(String key, String value, long version) throws Exception {
        // The copy is sent as {key: value, "version": version} through the login layer's Helper
        // bridge target.
        call("login", 9, "Helper", "saveServerData", key,
                new JSONObject().put(key, new JSONObject(value)).put("version", version));
    }

    static long now() {
        // Seconds, not milliseconds, so that it can be compared with the stored versions.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void saveLoadDeleteUnderPageKeyAndAdoptNewerServerCopy() throws Exception {
        Fingerprint fp = Fingerprint.GetAPI();
        // With no local copy, a server copy at version 5 is adopted as is.
        serverCopy("fp_level", "{\"n\":5}", 5);
        assertEquals("{\"n\":5}", fp.loadData("level").toString());
        JSONObject o = stored("fp_level");
        assertEquals(5, o.getInt("client_version"));
        assertFalse(o.getBoolean("bModified"));
        // Adopting a server copy is not a local change, so nothing is sent to the page.
        assertFalse(lastScript("login").contains("FPGameDataSend"));

        fp.saveData("level", new JSONObject("{\"n\":6}"));
        o = stored("fp_level");
        assertEquals("{\"n\":6}", o.getJSONObject("client_value").toString());
        assertTrue(o.getBoolean("bModified"));
        // A save sends the whole stored record, not just the new value.
        assertTrue(lastScript("login").contains("FPGameDataSend(\"level\", " + o + ")"));
        assertEquals("{\"n\":6}", fp.loadData("level").toString());

        fp.deleteData("level");
        o = stored("fp_level");
        // A delete removes only client_value and keeps the record, which is still sent.
        assertFalse(o.has("client_value"));
        assertTrue(lastScript("login").contains("FPGameDataSend(\"level\", " + o + ")"));
        assertNull(fp.loadData("level"));
    }

    @Test
    public void newerServerCopyOverLocalChangesIsResolvedByTheGame() throws Exception {
        RecordingDelegate d = new RecordingDelegate();
        Fingerprint.GetAPI().setDelegate(d);
        Fingerprint.GetAPI().saveData("level", new JSONObject("{\"n\":1}"));
        // The server version is 100 s ahead of now, so it is newer than the local save.
        serverCopy("fp_level", "{\"n\":2}", now() + 100);

        // the game can't resolve: nothing is saved
        assertNull(Fingerprint.GetAPI().loadData("level"));
        assertEquals("{\"n\":1}", stored("fp_level").getJSONObject("client_value").toString());

        d.resolveAnswer = "{\"n\":3}";
        assertEquals("{\"n\":3}", Fingerprint.GetAPI().loadData("level").toString());
        // Each of the two loadData calls asks the delegate once.
        assertEquals(Arrays.asList("onResolve level", "onResolve level"), d.calls);
        JSONObject o = stored("fp_level");
        // The resolved record takes the server's version, now()+100. The tolerance of 2 covers the
        // seconds that pass between the two calls to now().
        assertEquals(now() + 100, o.getLong("client_version"), 2);
        assertTrue(o.getBoolean("bModified"));
        assertTrue(lastScript("login").contains("FPGameDataSend(\"level\", " + o + ")"));
    }

    /** loadData called from the game's own thread, as a native game calls it. */
    private static JSONObject loadOnGameThread(String dataID) throws Exception {
        // loadData runs on a separate thread, while waitFor keeps the main looper running until
        // the load finishes.
        FutureTask<JSONObject> load = new FutureTask<>(() -> Fingerprint.GetAPI().loadData(dataID));
        new Thread(load).start();
        waitFor(load::isDone);
        return load.get();
    }

    @Test
    public void nativeGameResolvesAConflictThroughItsDispatcher() throws Exception {
        Fingerprint fp = Fingerprint.GetAPI();
        APIDelegateNDK ndk = new APIDelegateNDK();
        fp.setDelegate(ndk);
        fp.saveData("deck", new JSONObject("{\"cards\":30}"));
        serverCopy("fp_deck", "{\"cards\":28}", now() + 100);
        List<String> messages = new ArrayList<>();
        // The dispatcher answers as soon as it gets the message, as a native game on its own
        // thread would, by setting the resolve result.
        fp.setDelegateDispatcher(m -> {
            messages.add(m);
            ndk.setResolveResult("{\"cards\":29}");
        });

        assertEquals("{\"cards\":29}", loadOnGameThread("deck").toString());
        // The conflict reaches the game as one JSON message carrying the data id and both copies.
        assertEquals(Arrays.asList("{\"method\":\"onResolve\",\"dataID\":\"deck\","
                + "\"server\":{\"cards\":28},\"client\":{\"cards\":30}}"), messages);
        JSONObject o = stored("fp_deck");
        assertEquals("{\"cards\":29}", o.getJSONObject("client_value").toString());
        assertTrue(lastScript("login").contains("FPGameDataSend(\"deck\", " + o + ")"));

        // a game that does not answer in time leaves its copy as it was, not the last answer
        fp.setDelegateDispatcher(messages::add);
        fp.saveData("hand", new JSONObject("{\"cards\":5}"));
        serverCopy("fp_hand", "{\"cards\":4}", now() + 100);
        loadOnGameThread("hand");
        // No answer came, so the earlier answer {"cards":29} is not reused and the local copy
        // stays at 5 cards.
        assertEquals("{\"cards\":5}", stored("fp_hand").getJSONObject("client_value").toString());
    }

    @Test
    public void soundsTakeTheServerCopyAndAnOlderServerCopyIsIgnored() throws Exception {
        RecordingDelegate d = new RecordingDelegate();
        Fingerprint.GetAPI().setDelegate(d);
        Fingerprint.GetAPI().saveData("sounds", new JSONObject("{\"on\":false}"));
        serverCopy("fp_sounds", "{\"on\":true}", now() + 100);
        // For "sounds", a newer server copy replaces local changes without asking the delegate and
        // is stored with bModified false.
        assertEquals("{\"on\":true}", Fingerprint.GetAPI().loadData("sounds").toString());
        assertFalse(stored("fp_sounds").getBoolean("bModified"));

        Fingerprint.GetAPI().saveData("level", new JSONObject("{\"n\":1}"));
        // Version 1 is older than the local save, so the server copy is dropped.
        serverCopy("fp_level", "{\"n\":2}", 1);
        assertEquals("{\"n\":1}", Fingerprint.GetAPI().loadData("level").toString());
        // An empty list shows that neither load asked onResolve.
        assertTrue(d.calls.isEmpty());
    }
}
