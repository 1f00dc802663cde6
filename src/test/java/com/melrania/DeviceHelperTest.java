/*
 * Tests the Helper, FPShimActivity, FPVideo and FPNativeAudioPlayer calls that pages make. Each
 * call goes through the bridge, and the test checks the intent the activity started, the immediate
 * answer, or the callback that later reaches the calling layer. Installed games, the contacts
 * provider and media playback are set up with Robolectric shadows. Stub pages supply the game data
 * that app ids are resolved from.
 */
package com.melrania;

import static com.melrania.BridgeTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class DeviceHelperTest extends SdkTest {
    static final String G = "com.other.game";

    private Intent nextStarted() {
        // Pops the next intent the activity started, or null when none is left, so each check
        // consumes exactly one.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void up() throws Exception {
        start("http://127.0.0.1:9");
        readyAll();
    }

    @Test
    public void helpersStartIntentsAndReadTheDevice() throws Exception {
        // For the all-games query the stubs answer g1 in package G and g2 in a package never
        // installed. For the g1 lookup they answer G, and any other script gets an empty string.
        pages = (layer, js) -> js.contains("GetAllGamesDataJSON()")
                ? "[{\"appId\":\"g1\",\"androidPackage\":\"" + G + "\"},{\"appId\":\"g2\",\"androidPackage\":\"com.absent\"}]"
                : js.contains("GetGameInfoJSONByAppId(\"g1\")") ? "{\"androidPackage\":\"" + G + "\"}" : "";
        up();

        call("hub", 0, "Helper", "openURL", "http://127.0.0.1:9/p");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:9/p", view.getAction() + " " + view.getData());

        // Recipients go in as a JSON array and come back as EXTRA_EMAIL. The body is sent as
        // text/html.
        call("hub", 0, "Helper", "mailTo", new JSONArray("[\"a@b.example\",\"c@d.example\"]"), "Hi", "<b>body</b>");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND + " text/html Hi <b>body</b>", mail.getAction() + " " + mail.getType() + " "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"a@b.example", "c@d.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        call("hub", 0, "Helper", "presentAppStoreForID", G);
        assertEquals(Uri.parse("market://details?id=" + G), nextStarted().getData());

        // G reads as absent until it is installed with a launcher activity, and present
        // afterwards.
        assertEquals(answer(1, "false"), call("hub", 1, "Helper", "packageIsInstalled", G));
        // another game with a launcher activity is installed
        var pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = G;
        pm.installPackage(info);
        ComponentName main = new ComponentName(G, G + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);
        assertEquals(answer(2, "true"), call("hub", 2, "Helper", "packageIsInstalled", G));
        // g1 maps to the installed G, g2 to an absent package, and g3 appears in no game list, so
        // only g1 is true.
        assertEquals(answer(3, "{\"g1\":true,\"g2\":false,\"g3\":false}"),
                call("login", 3, "Helper", "areGamesInstalled", new JSONArray("[\"g1\",\"g2\",\"g3\"]")));

        call("hub", 0, "Helper", "launchGame", "g1", new JSONObject("{\"level\":3}"));
        Intent launch = nextStarted();
        assertEquals(main, launch.getComponent());
        assertEquals("{\"level\":3}", launch.getStringExtra("launchOptions"));

        assertEquals(answer(4, "\"1.0\""), call("hub", 4, "Helper", "getText", "hub/version.txt"));
        // The lookup also accepts a leading slash. A missing file answers an empty string.
        assertEquals(answer(5, "\"\""), call("hub", 5, "Helper", "getText", "/hub/missing.txt"));
        Locale before = Locale.getDefault();
        // The default Locale is switched to France and restored in finally so other tests keep
        // theirs. The answer is the language code fr.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals(answer(6, "\"fr\""), call("hub", 6, "Helper", "getDeviceLanguage"));
        } finally {
            Locale.setDefault(before);
        }

        call("hub", 0, "Helper", "fixsuRegistration");
        // The registration is checked only through the log line under that tag starting with
        // uploadRegistrationEvent.
        assertTrue(ShadowLog.getLogsForTag("FiksuTrackingManager").stream().anyMatch(l -> l.msg.startsWith("uploadRegistrationEvent")));
    }

    /** Stands in for the device's contacts provider: data row 7 is Ann. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        /**
         * Returns Ann's email and name for a URI whose last segment is 7, and an empty cursor for
         * any other.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Email.DATA, Email.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("7")) cursor.addRow(new Object[] {"ann@mail.example", "Ann"});
            return cursor;
        }
    }

    @Test
    public void friendPickerReturnsThePickedContactToTheCallingPage() throws Exception {
        up();
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());

        // With a callback id nothing is answered at once. The picked contact arrives later as
        // callback 9.
        assertEquals("", call("hub", 9, "Helper", "friendPicker", "hub", true, "Pick a friend"));
        // The started intent is the shim activity. Running it starts the contact pick for a
        // result.
        FPShimActivity shim = Robolectric.buildActivity(FPShimActivity.class, nextStarted()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(shim).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK + " " + Email.CONTENT_URI, pick.intent.getAction() + " " + pick.intent.getData());

        // RESULT_OK with data row 7 makes the shim pass the result on and finish. After idling,
        // the hub gets Ann's name and email under call id 9.
        shadowOf(shim).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        idle();
        assertTrue(shim.isFinishing());
        assertEquals(answer(9, "{\"name\":\"Ann\",\"email\":\"ann@mail.example\"}"), layer("hub").pollCallback());
    }

    @Test
    public void playVideoReportsItsCompletionToTheCallingPage() throws Exception {
        up();
        String location = "content://com.melrania/hub/intro.mp4";
        assertEquals("", call("hub", 11, "Helper", "playVideo", location, false, true, true));
        Intent intent = nextStarted();
        assertEquals(FPVideo.class.getName() + " " + location + " true", intent.getComponent().getClassName() + " "
                + intent.getStringExtra("video_location") + " " + intent.getBooleanExtra("bShowVideoControls", false));

        FPVideo video = Robolectric.buildActivity(FPVideo.class, intent).setup().get();
        ViewGroup content = (ViewGroup) video.findViewById(android.R.id.content);
        VideoView videoView = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(location, shadowOf(videoView).getVideoURIString());
        // Completion finishes FPVideo and sends the hub callback 11 with an empty result.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        assertEquals("FPNativeCallback(11, {}, false)", layer("hub").pollCallback());
        // a back press after completion reports nothing more
        video.onBackPressed();
        assertEquals("", layer("hub").pollCallback());
    }

    private static String event(int callId, int soundId, String event) {
        // The last argument is true only for start. For example, event(12, 5, "start") gives
        // FPNativeCallback(12, {"result":{"soundId":5,"event":"start"}}, true), and stop ends with
        // false.
        boolean keep = event.equals("start");
        return "FPNativeCallback(" + callId + ", {\"result\":{\"soundId\":" + soundId + ",\"event\":\"" + event + "\"}}, " + keep + ")";
    }

    @Test
    public void audioSendsStartThenStopForOneSoundOrAll() throws Exception {
        up();
        // a.mp3 gets a 1000 ms length so it can play; missing.mp3 gets no media info at all.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.MAGIC_URL + "/hub/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Expected ids are taken from the next-id counter, so they hold whatever earlier tests
        // used: id, id+1, and so on.
        int id = FPNativeAudioPlayer.gNextSoundId;

        assertEquals(event(12, id, "start"), call("hub", 12, "FPNativeAudioPlayer", "play", "/hub/a.mp3", false));
        // the sound plays to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time passes the 1000 ms length, so the stop event arrives and the
        // active-player table is null again.
        assertEquals(event(12, id, "stop"), layer("hub").pollCallback());
        assertNull(FPNativeAudioPlayer.gActivePlayers);

        // a sound that cannot be played starts and stops at once
        assertEquals(event(13, id + 1, "start"), call("hub", 13, "FPNativeAudioPlayer", "play", "/hub/missing.mp3", true));
        assertEquals(event(13, id + 1, "stop"), layer("hub").pollCallback());
        assertNull(FPNativeAudioPlayer.gActivePlayers);

        call("login", 14, "FPNativeAudioPlayer", "play", "/hub/a.mp3", true);
        call("login", 15, "FPNativeAudioPlayer", "play", "/hub/a.mp3", false);
        // Stop with -1, sent from the hub, ends both of login's sounds, so it stops every sound
        // and not only the caller's.
        call("hub", 0, "FPNativeAudioPlayer", "stop", -1);
        assertEquals(event(14, id + 2, "stop"), layer("login").pollCallback());
        assertEquals(event(15, id + 3, "stop"), layer("login").pollCallback());
        assertNull(FPNativeAudioPlayer.gActivePlayers);
        // each player is released once its sound ended, was stopped or could not be set up
        assertEquals(4, players.size());
        for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void storeLinkAndGameLaunchThatNothingHandlesLeaveTheNextPauseIntact() throws Exception {
        // Every app id maps to G, which this test never installs.
        pages = (layer, js) -> js.contains("GetGameInfoJSONByAppId") ? "{\"androidPackage\":\"" + G + "\"}" : "";
        up();
        // no app store and no such game on the device
        shadowOf(activity.getApplication()).checkActivities(true);
        call("hub", 0, "Helper", "presentAppStoreForID", G);
        Helper.launchGame("g1", new JSONObject());
        assertNull(nextStarted());
        controller.pause();
        // The next pause still sends FPSuspend() to the login layer.
        assertTrue(lastScript("login").contains("FPSuspend()"));
    }
}
