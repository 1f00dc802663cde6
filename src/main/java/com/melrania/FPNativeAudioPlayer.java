/*
 * Plays a named sound with MediaPlayer and reports "start" and "stop" events, each carrying a
 * numeric soundId, through an FPWebView.FPNativeResult. Each player registers itself in the static
 * gActivePlayers, keyed by its id string, until done() sends "stop", releases it and removes the
 * entry. The map is set back to null when it empties. stop(Integer) finds players through this
 * map, either one by id or all with -1.
 */
package com.melrania;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FPNativeAudioPlayer {

    private static final String TAG = "FPNativeAudioPlayer";

    /**
     * Maps id strings to player objects; null while no player is registered.
     */
    static JSONObject gActivePlayers = null;
    /**
     * The first player gets id 0, and each later one gets the next integer.
     */
    static int gNextSoundId=0;

    private int mSoundId;
    private MediaPlayer mPlayer;
    private FPWebView.FPNativeResult mNativeResult = null;

    public FPNativeAudioPlayer(String name, boolean bLoop) {

        // The sound name is appended to Constants.MAGIC_URL to form the data source.
        String path = Constants.MAGIC_URL+name;

        mSoundId = gNextSoundId;
        ++gNextSoundId;

        mNativeResult = new FPWebView.FPNativeResult();

        boolean bFailed = false;
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    done();
                }
            });
            if (bLoop) {
                mPlayer.setLooping(true);
            }
            mPlayer.setDataSource(path);
            // prepare() blocks, so the constructor returns only after playback has started or
            // setup has failed.
            mPlayer.prepare();
            mPlayer.start();
        }
        catch (Exception e) {
            // A failed setup is logged. The "start" event is still sent, and done() below then
            // sends "stop", releases the player and de-registers it at once.
            FPAPI.fpLog('d',TAG,"Exception: did not play sound "+name);
            bFailed = true;
        }

        if (gActivePlayers==null)
            gActivePlayers = new JSONObject();
        try {
            gActivePlayers.put(getSoundIdAsString(), this);
        } catch (Exception e) {}

        // start the sound
        JSONObject args = new JSONObject();
        try {
            args.put("soundId", mSoundId);
            args.put("event", "start");
        } catch (Exception e) {}

        mNativeResult.callback(args, true);

        if (bFailed) {
            done();
        }
    }

    /**
     * Shared end path for natural completion, an explicit stop and a failed setup. It reports
     * "stop", releases the MediaPlayer and unregisters this player.
     */
    private void done() {

        // call done event
        JSONObject args = new JSONObject();
        try {
            args.put("soundId", mSoundId);
            args.put("event", "stop");
        } catch (Exception e) {}

        mNativeResult.callback(args, false);

        mPlayer.release();

        // de-register
        if (gActivePlayers!=null) {
            gActivePlayers.remove(getSoundIdAsString());
            if (gActivePlayers.length() == 0)
                gActivePlayers = null;
        }
    }

    private void stop() {
        // stop the sound
        mPlayer.stop();
        done();
    }

    public static void play(String path, Boolean bLoop) {
        new FPNativeAudioPlayer(path, bLoop);
    }


    // a soundId of -1 stops all active players
    public static void stop(Integer soundId) {

        if (soundId == -1)
        {
            try {
                // When no player is registered, gActivePlayers is null; the resulting exception is
                // swallowed, so stopping all does nothing.
                Iterator<String> iter = gActivePlayers.keys();

                // Keys are copied first because each p.stop() removes its own entry from
                // gActivePlayers, and may null the map, while the loop runs.
                ArrayList<String> keys = new ArrayList<String>();

                while (iter.hasNext()) {
                    keys.add(iter.next());
                }

                for (int i = 0; i < keys.size(); ++i) {
                    String k = keys.get(i);
                    FPNativeAudioPlayer p = (FPNativeAudioPlayer) gActivePlayers.get(k);
                    p.stop();
                }
            } catch (Exception e) {}
        } else
        {
            try {
                // An unknown id makes get throw a JSONException, which is swallowed, so nothing is
                // stopped.
                FPNativeAudioPlayer p = (FPNativeAudioPlayer) gActivePlayers.get(soundId.toString());
                p.stop();
            } catch (Exception e) {}
        }
    }

    private String getSoundIdAsString()
    {
        return Integer.toString(mSoundId);
    }
}
