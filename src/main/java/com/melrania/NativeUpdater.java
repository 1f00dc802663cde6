/*
 * Drives a resumable content update through four stages saved in NativeUpdaterState: ask the
 * server which updates are needed, download each update's zip, unzip each zip into its own
 * directory, then apply them into place. process dispatches on the saved stage, each stage
 * finishes in an asynchronous callback, and next advances the stage and index, saves them and
 * posts process again on gUpdaterHandler. The static fields hold the one session shared by all
 * callbacks, and endUpdateSession cancels whichever request, download or unzip is active and drops
 * the in-memory state. Reaching the apply stage ends the session without applying; a later run
 * call outside suspend reloads the saved state, moves the extracted directories into place and
 * restarts the web views.
 */
package com.melrania;

import android.os.Handler;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeUpdater {
    /**
     * In-memory session state; null means no session is running in this process, while the saved
     * copy in storage can still hold an unfinished update.
     */
    static NativeUpdaterState gUpdaterState = null;
    /**
     * Created in run on the calling thread; next posts each following stage onto it, so a stage
     * starts only after the callback that finished the previous one returns.
     */
    static Handler gUpdaterHandler = null;
    /**
     * Progress of the current download or unzip, reset to 0 by process at the start of each stage
     * and reported through getState.
     */
    static int gPercent = 0;
    static FPRequest gActiveRequest = null;
    /**
     * Session ids from DownloadFile and Unzipper, -1 when none is running; endUpdateSession
     * cancels any id still set.
     */
    static int gActiveDownload = -1;
    static int gActiveUnzip = -1;
    /**
     * Time of the last progress log in milliseconds; starting at 0 lets the first call log.
     */
    static long gLastLogPercent = 0L;
    private static final String TAG = "NativeUpdater";

    static void Log(String message) {
        FPAPI.fpLog('i', TAG, message);
    }

    /**
     * Logs only when more than 1000 ms have passed since the last progress log, so for callbacks
     * at 0 ms, 400 ms and 1200 ms after a log, only the one at 1200 ms writes a line.
     */
    static void LogPercent() {
        long now = System.currentTimeMillis();
        long elapsed = now - gLastLogPercent;
        if (elapsed > 1000L) {
            Log("Log Percent: " + gPercent);
            gLastLogPercent = now;
        }
    }

    /**
     * Stops the session in this process without touching the saved state, so the stage and index
     * reached are kept for the next run; each active id is reset to -1 after it is cancelled.
     */
    public static void endUpdateSession() {
        if (gActiveRequest != null) {
            gActiveRequest.cancel(true);
            gActiveRequest = null;
        }

        if (gActiveDownload != -1) {
            DownloadFile.cancel(gActiveDownload);
            gActiveDownload = -1;
        }

        if (gActiveUnzip != -1) {
            Unzipper.cancel(gActiveUnzip);
            gActiveUnzip = -1;
        }

        gUpdaterHandler = null;
        gUpdaterState = null;
    }

    /**
     * bForceRestartWebViews restarts the web views even when nothing is applied. With a session
     * already in memory this only logs. Otherwise it loads the saved state: at the apply stage it
     * applies unless bOnSuspend is set; in every other case, including the apply stage on suspend,
     * it calls process, which for the apply stage just ends the session and leaves the saved state
     * for a later run.
     */
    public static void run(boolean bForceRestartWebViews, boolean bOnSuspend) {
        boolean bRestartWebViews = bForceRestartWebViews;
        if (gUpdaterState != null) {
            int stage = gUpdaterState.getStage();
            int index = gUpdaterState.getIndex();
            Log("Updater run (in progress): " + stage + " " + index);
        } else {
            gUpdaterState = new NativeUpdaterState();
            int stage = gUpdaterState.getStage();
            int index = gUpdaterState.getIndex();
            Log("Updater run (starting/resuming): " + stage + " " + index);
            // Applying replaces content on disk, so the web views are restarted afterward.
            if (stage == NativeUpdaterState.kApply && !bOnSuspend) {
                bRestartWebViews = true;
                applyUpdate();
                gUpdaterState = null;
            } else {
                gUpdaterHandler = new Handler();
                process();
            }
        }

        if (bRestartWebViews) {
            FPAPI.get().restartWebViews(true, true);
        }

    }

    /**
     * Returns a copy of the saved data with the current percent added; a session must be in
     * memory.
     */
    public static JSONObject getState() {
        return gUpdaterState.dataWithPercent(gPercent);
    }

    /**
     * Saves the new stage and index before posting process. With 3 updates in the download stage,
     * index 0 becomes 1, then 2, then 3 equals the count, so the stage becomes unzip with index 0;
     * in the get-updates stage the count is 1, so index 0 rolls straight over to download.
     */
    public static void next() {
        int stage = gUpdaterState.getStage();
        // The get-updates stage has a single step; the others step through each update
        int count = stage == NativeUpdaterState.kGetUpdates ? 1 : gUpdaterState.getCount();
        int index = gUpdaterState.getIndex();
        ++index;
        if (index == count) {
            ++stage;
            index = 0;
        }

        gUpdaterState.setStageAndIndex(stage, index);
        gUpdaterHandler.post(new Runnable() {
            public void run() {
                NativeUpdater.process();
            }
        });
    }

    /**
     * Any stage past unzip, which is the apply stage, ends the session here instead of applying.
     */
    public static void process() {
        gPercent = 0;
        int stage = gUpdaterState.getStage();
        switch(stage) {
            case NativeUpdaterState.kGetUpdates:
                getUpdates();
                break;
            case NativeUpdaterState.kDownload:
                download();
                break;
            case NativeUpdaterState.kUnzip:
                unzip();
                break;
            default:
                endUpdateSession();
        }

    }

    /**
     * Moves each extracted update into place, then clears the saved state so the next run starts
     * again at get-updates. srcDir is the extracted directory plus the update's name and dstDir is
     * the layer plus the name; replace and overlay then delete the extracted directory, delete
     * removes dstDir, and any other action is skipped.
     */
    public static void applyUpdate() {
        int count = gUpdaterState.getCount();

        for(int i = 0; i < count; ++i) {
            JSONObject update = gUpdaterState.getUpdate(i);
            String action = update.optString("action");
            String layer = update.optString("layer");
            String name = update.optString("name");
            String dirPath = update.optString("dirPath");
            String srcDir = dirPath + "/" + name;
            String dstDir = layer + "/" + name;
            // A dstDir with a .. segment could reach outside its layer, so that update is skipped
            // and the rest are still applied.
            if (!isRelativeWithinBase(dstDir)) {
                Log("Ignoring update with invalid path: " + dstDir);
                continue;
            }
            if (action.equals("replace")) {
                Updater.replaceDirectory(dstDir, srcDir);
                Updater.deletePath(dirPath);
            } else if (action.equals("overlay")) {
                Updater.overlayDirectory(dstDir, srcDir);
                Updater.deletePath(dirPath);
            } else if (action.equals("delete")) {
                Updater.deletePath(dstDir);
            }
        }

        gUpdaterState.clear();
    }

    /**
     * Returns false only when a segment, split on forward or back slashes, equals ..; for example
     * base/../x splits into base, .. and x and is rejected, while base/..x is accepted.
     */
    private static boolean isRelativeWithinBase(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a stored app state value only when one exists, so a missing key is left out of the
     * request rather than sent as null; a failing put is ignored.
     */
    private static void SafeSet(JSONObject data, String key) {
        String value = Storage.getState("app", key);
        if (value != null) {
            try {
                data.put(key, value);
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Sends the installed versions and device details as a GetUpdates request. On success with
     * bNeedUpdate true, the updates array is saved and next moves to download; any other result,
     * including a failed request or an unparsable reply, ends the session with the saved stage
     * still at get-updates.
     */
    public static void getUpdates() {
        JSONObject versions = Updater.getVersions();
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("versions", versions);
            requestData.put("command", "get");
            SafeSet(requestData, "partner");
            SafeSet(requestData, "language");
            SafeSet(requestData, "model");
            SafeSet(requestData, "systemName");
            SafeSet(requestData, "systemVersion");
            SafeSet(requestData, "device_id");
            SafeSet(requestData, "vendor_id");
            SafeSet(requestData, "game_id");
            SafeSet(requestData, "sdk_version");
            SafeSet(requestData, "bPartnerMode");
        } catch (Exception ignored) {
        }

        gActiveRequest = FPRequest.requestAsynchronous("GetUpdates", requestData, new FPRequest.FPRequestDelegateInterface() {
            public void onFPRequestComplete(boolean bSuccess, String response) {
                NativeUpdater.gActiveRequest = null;
                boolean bGotUpdates = false;
                if (bSuccess) {
                    JSONObject json = null;

                    try {
                        json = new JSONObject(response);
                    } catch (Exception ignored) {
                    }

                    boolean bNeedUpdate = json != null && json.optBoolean("bNeedUpdate", false);
                    if (bNeedUpdate) {
                        JSONArray updates;
                        try {
                            // Rebuilt from its string form, so the saved array is separate from
                            // the parsed reply; a missing updates array becomes an empty one.
                            updates = new JSONArray(json.getJSONArray("updates").toString());
                        } catch (Exception ignored) {
                            updates = new JSONArray();
                        }

                        int count = updates.length();

                        for(int i = 0; i < count; ++i) {
                            // Each update gets a fresh random name for its zip file and its
                            // extracted directory, resolved later through Updater.getPath, so each
                            // update has its own paths.
                            String guid = UUID.randomUUID().toString();
                            String zipPath = guid + ".zip";
                            String dirPath = guid;

                            try {
                                updates.getJSONObject(i).put("zipPath", zipPath);
                                updates.getJSONObject(i).put("dirPath", dirPath);
                            } catch (Exception ignored) {
                            }
                        }

                        NativeUpdater.gUpdaterState.setUpdates(updates);
                        bGotUpdates = true;
                    }
                }

                if (bGotUpdates) {
                    NativeUpdater.next();
                } else {
                    NativeUpdater.endUpdateSession();
                }

            }
        });
    }

    /**
     * Downloads the zip of the update at the current index after deleting any zip left at its
     * path; an update without a url is skipped by calling next directly.
     */
    public static void download() {
        JSONObject update = gUpdaterState.getUpdate(gUpdaterState.getIndex());
        String url = update.optString("url", null);
        if (url == null) {
            next();
        } else {
            String zipPath = update.optString("zipPath");
            Updater.deletePath(zipPath);
            gActiveDownload = DownloadFile.download(url, Updater.getPath(zipPath), new DownloadFile.DownloadDelegateInterface() {
                public void onDownloadProgress(int percent, int sessionId) {
                    NativeUpdater.gPercent = percent;
                    NativeUpdater.LogPercent();
                }

                public void onDownloadComplete(boolean bSuccessful, int sessionId) {
                    // Cleared before next or endUpdateSession so the finished session is not
                    // cancelled again.
                    NativeUpdater.gActiveDownload = -1;
                    if (bSuccessful) {
                        NativeUpdater.next();
                    } else {
                        NativeUpdater.endUpdateSession();
                    }

                }
            });
        }
    }

    /**
     * Extracts the current update's zip into its directory, deleting that directory first so older
     * contents don't mix in; an update without a url skips this step too, matching download.
     */
    public static void unzip() {
        JSONObject update = gUpdaterState.getUpdate(gUpdaterState.getIndex());
        String url = update.optString("url", null);
        if (url == null) {
            next();
        } else {
            String zipPath = update.optString("zipPath");
            String dirPath = update.optString("dirPath");
            Updater.deletePath(dirPath);
            gActiveUnzip = Unzipper.unzip(Updater.getPath(zipPath), Updater.getPath(dirPath), new Unzipper.UnzipperDelegate() {
                public void onUnzipProgress(int percent, int sessionId) {
                    NativeUpdater.gPercent = percent;
                    NativeUpdater.LogPercent();
                }

                public void onUnzipComplete(boolean bSuccessful, int sessionId) {
                    NativeUpdater.gActiveUnzip = -1;
                    // Once extracted, the zip is no longer needed and is deleted before moving on.
                    if (bSuccessful) {
                        JSONObject update = NativeUpdater.gUpdaterState.getUpdate(NativeUpdater.gUpdaterState.getIndex());
                        String zipPath = update.optString("zipPath");
                        Updater.deletePath(zipPath);
                        NativeUpdater.next();
                    } else {
                        // A failed unzip clears the saved state as well, so the next run starts
                        // over from get-updates instead of resuming.
                        NativeUpdater.gUpdaterState.clear();
                        NativeUpdater.endUpdateSession();
                    }

                }
            });
        }
    }
}
