/*
 * Manages update content kept under a Fingerprint.cache directory. It reports the versions found
 * in the bundled seed assets and in the minor and major overlay directories, starts downloads and
 * unzips into that directory, and moves, overlays or deletes directories there. Each download and
 * unzip is tracked as a session in a static JSON map keyed by task id; each session holds an
 * FPWebView.FPNativeResult that receives progress clamped to 0 to 99 and then a final 100 or -1.
 * The singleton instance is passed as the delegate to DownloadFile and Unzipper, so their
 * callbacks are routed into sessionProgress and sessionEnd. deleteIfOlder compares versions for
 * each seed directory and removes overlays that are older than the major or seed content.
 */
package com.melrania;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

public class Updater implements DownloadFile.DownloadDelegateInterface, Unzipper.UnzipperDelegate {
    private static final String TAG = "Updater";
    /**
     * Created lazily by get(); this single instance serves as the delegate for every download and
     * unzip.
     */
    private static Updater gInstance = null;
    /**
     * Maps task id strings to their FPNativeResult; null when no session is open.
     */
    static JSONObject gSessions = null;
    public static Updater get() {
        if (gInstance == null)
            gInstance = new Updater();
        return gInstance;
    }
    private Updater() {
    }
    /**
     * Example: getPath("minor/") yields the FileUtils root for an empty name, followed by
     * /Fingerprint.cache/minor/; every relative path in this class is resolved this way.
     */
    public static String getPath(String subPath) {
        String documents = FileUtils.getSDCardFileReferenceForNonAssetFile("").toString();
        return documents + "/Fingerprint.cache/" + subPath;
    }
    /**
     * Each line is appended with the platform separator, so the result ends with one; the version
     * readers trim it. A missing file throws from the Scanner constructor.
     */
    public static String readFile(String path) throws IOException {
        File file = new File(path);
        StringBuilder fileContents = new StringBuilder((int)file.length());
        Scanner scanner = new Scanner(file);
        String lineSeparator = System.getProperty("line.separator");
        try {
            while(scanner.hasNextLine()) {
                fileContents.append(scanner.nextLine() + lineSeparator);
            }
            return fileContents.toString();
        } finally {
            scanner.close();
        }
    }
    /**
     * The seed versions are kept as a JSON string so that each call parses a fresh object, which
     * getVersions can then extend with minor and major entries without touching the cache.
     */
    private static String gSeedVersionStr = null;
    private static JSONObject getCachedSeedVersion() {
        try {
            if (gSeedVersionStr == null) {
                JSONObject seedVersions = new JSONObject();
                getSeedVersion(seedVersions);
                gSeedVersionStr = seedVersions.toString();
            }
            // Any failure here returns an empty object, and in that case gSeedVersionStr may stay
            // null, so the next call tries again.
            return new JSONObject(gSeedVersionStr);
        }
        catch(Exception ignored)
        {
            // emergency path
            return new JSONObject();
        }
    }
    /**
     * Fills versions.seed with catalog, hub and hub_custom, each read from
     * fingerprint/<item>/version.txt in the APK assets; an asset that is missing or unreadable
     * yields an empty string.
     */
    private static void getSeedVersion(JSONObject versions) {
        String[] items = { "catalog", "hub", "hub_custom" };

        int count = items.length;
        for (int i = 0; i < count; ++i) {
            String version = "";
            String item = items[i];
            String uriPath = item + "/version.txt";
            byte[] readBuffer = null;
            InputStream assetFileStream = null;
            try {
                assetFileStream = FPAPI.get().getActivity().getAssets().open("fingerprint/" + uriPath);
                // available() is taken as the whole asset size, and a single read fills the
                // buffer.
                int size = assetFileStream.available();
                readBuffer = new byte[size];
                assetFileStream.read(readBuffer);
                assetFileStream.close();
                version = new String(readBuffer);
            }
            catch (Exception e) {
            /* do nothing. we will get fed a blank version */
            }

            if (version == null)
                version = "";
            else
                version = version.trim();

            // The seed object is created on the first item and reused for the rest.
            JSONObject versionDict = versions.optJSONObject("seed");
            if (versionDict == null) {
                versionDict = new JSONObject();
                try {
                    versions.put("seed", versionDict);
                } catch (Exception ignored) {
                }
            }
            try {
                versionDict.put(item, version);
            }
            catch(Exception ignored){}
        }
    }
    /**
     * path must end with a separator, because entries are joined as path + file. Returns false
     * when the directory is missing or empty. Otherwise it adds versions[type][dir] for each
     * subdirectory, for example versions.minor.hub from the cache file minor/hub/version.txt.
     */
    public static boolean collectVersions(JSONObject versions, String type, String path) {
        File dirFile = new File(path);
        String items[] = dirFile.list();
        if (items == null)
            return false;
        int count = items.length;
        if (count == 0)
            return false;

        for (int i = 0; i < count; ++i) {
            String file = items[i];
            String item = path + file;
            File itemFile = new File(item);
            if (itemFile.isDirectory()) {
                // subPath equals the entry name, so names starting with a dot, such as .tmp, are
                // skipped.
                String subPath = item.substring(path.length(), item.length());
                int dotIndex = subPath.indexOf(".");
                if (dotIndex == 0)
                    continue;
                String uriPath = file + "/version.txt";
                String cacheFilePath = type + "/" + uriPath;
                File cacheFile = AssetCache.loadCacheFile(cacheFilePath);
                // When loadCacheFile finds nothing, cacheAssetFile is called with the asset-style
                // path and the lookup is retried; if it is still null, the version stays empty.
                if (cacheFile == null) {
                    try {
                        AssetCache.cacheAssetFile(uriPath, cacheFilePath);
                        cacheFile = AssetCache.loadCacheFile(cacheFilePath);
                    }
                    catch(IOException exception) {
                        exception.printStackTrace();
                    }
                }
                String version = "";
                if (cacheFile != null) {
                    try {
                        version = readFile(cacheFile.getPath());
                    }
                    catch(IOException exception) {
                    }
                }
                if (version == null)
                    version = "";
                else
                    version = version.trim();

                // The type object is created on the first directory found, so an empty overlay
                // directory leaves no key for its type.
                JSONObject versionDict = versions.optJSONObject(type);
                if (versionDict == null) {
                    versionDict = new JSONObject();
                    try {
                        versions.put(type, versionDict);
                    }
                    catch (Exception ignored) {
                    }
                }

                try {
                    versionDict.put(file, version);
                }
                catch(Exception ignored){}
            }
        }
        return true;
    }
    /**
     * Returns an object shaped like {seed:{...}, minor:{...}, major:{...}}. Both overlay roots are
     * created first, so collectVersions sees empty directories rather than missing ones.
     */
    public static JSONObject getVersions() {
        JSONObject versions = getCachedSeedVersion();

        String minor = getPath("minor/");
        File minorFile = new File(minor);
        minorFile.mkdirs();
        collectVersions(versions, "minor", minor);

        String major = getPath("major/");
        File majorFile = new File(major);
        majorFile.mkdirs();
        collectVersions(versions, "major", major);

        return versions;
    }
    /**
     * A session already stored under the same id is replaced.
     */
    public static void sessionStart(int session) {
        if (gSessions == null)
            gSessions = new JSONObject();

        FPWebView.FPNativeResult nativeResult = new FPWebView.FPNativeResult();
        try {
            gSessions.put(Integer.toString(session), nativeResult);
        } catch(Exception ignored){}
    }
    /**
     * The final callback sends 100 on success or -1 on failure, with false where sessionProgress
     * passes true; the map is dropped to null once it is empty.
     */
    public static void sessionEnd(boolean bSuccessful, int session) {
        FPWebView.FPNativeResult nativeResult = (FPWebView.FPNativeResult) gSessions.opt(Integer.toString(session));
        int percent = bSuccessful ? 100 : -1;
        nativeResult.callback(percent, false);
        gSessions.remove(Integer.toString(session));
        if (gSessions.length() == 0)
            gSessions = null;
    }
    /**
     * Clamping to 0 to 99 means that only sessionEnd can deliver 100, even though the workers also
     * report 100 through this path.
     */
    public static void sessionProgress(int percent, int session) {
        if (gSessions == null)
            return;

        FPWebView.FPNativeResult nativeResult = (FPWebView.FPNativeResult) gSessions.opt(Integer.toString(session));

        if (percent < 0)
            percent = 0;
        else if (percent > 99)
            percent = 99;

        // Progress for an id with no open session is logged and ignored.
        if (nativeResult == null) {
            FPAPI.fpLog('d', TAG, "In Updater::sessionProgress, nativeResult is null!");
            return;
        }

        nativeResult.callback(percent, true);
    }
    @Override
    public void onDownloadProgress(int percent, int downloadId) {
        sessionProgress(percent, downloadId);
    }
    @Override
    public void onDownloadComplete(boolean bSuccessful, int downloadId) {
        sessionEnd(bSuccessful, downloadId);
    }
    @SuppressWarnings("unused")
    public static void download(String url, String path) {
        path = getPath(path);
        File pathFile = new File(path);
        String pathParent = pathFile.getParent();
        File pathParentFile = new File(pathParent);
        pathParentFile.mkdirs();
        // The session is registered under the id the task will get, before it starts: a quick
        // failure would otherwise report its end before the session exists.
        sessionStart(DownloadFile.gDownloadId);
        DownloadFile.download(url, path, get());
    }
    @Override
    public void onUnzipProgress(int percent, int unzipperId) {
        sessionProgress(percent, unzipperId);
    }
    @Override
    public void onUnzipComplete(boolean bSuccessful, int unzipperId) {
        sessionEnd(bSuccessful, unzipperId);
    }
    @SuppressWarnings("unused")
    public static void unzip(String zipPath, String unzipToPath) {
        zipPath = getPath(zipPath);
        unzipToPath = getPath(unzipToPath);
        File unzipToPathFile = new File(unzipToPath);
        unzipToPathFile.mkdirs();
        // As in download, the session is keyed by the id the new Unzipper will take from
        // gUnzipperId.
        sessionStart(Unzipper.gUnzipperId);
        Unzipper.unzip(zipPath, unzipToPath, get());
    }
    /**
     * Returns true when nothing exists at the path; directories are handed to
     * Helper.deleteDirectory.
     */
    public static boolean deepDelete(File path) {
        boolean bResult = true;
        if (path.exists()) {
            if (path.isDirectory()) {
                bResult = Helper.deleteDirectory(path);
            }
            else {
                bResult = path.delete();
            }
        }
        return bResult;
    }
    /**
     * Returns true whatever deepDelete reports.
     */
    public static boolean deletePath(String path) {
        path = getPath(path);
        File pathFile = new File(path);
        deepDelete(pathFile);
        return true;
    }
    /**
     * Deletes the destination, then renames the source into its place and returns the rename
     * result. If the source is absent, the destination is still gone and the method returns false,
     * which is how deleteIfOlder removes overlays.
     */
    public static boolean replaceDirectory(String dstDirRelativeRaw, String srcDirRelativeRaw) {
        String dstDir = getPath(dstDirRelativeRaw);
        String srcDir = getPath(srcDirRelativeRaw);

        File dstDirFile = new File(dstDir);
        deepDelete(dstDirFile);
        File srcDirFile = new File(srcDir);

        boolean bResult = srcDirFile.renameTo(dstDirFile);

        return bResult;
    }
    /**
     * Merges the source tree into the destination, replacing files and keeping existing
     * destination directories, then deletes whatever is left of the source; it always returns
     * true.
     */
    public static boolean overlayDirectory(String dstDirRelativeRaw, String srcDirRelativeRaw) {

        String dstDir = getPath(dstDirRelativeRaw);
        String srcDir = getPath(srcDirRelativeRaw);

        File dstDirFile = new File(dstDir);
        dstDirFile.mkdirs();

        File srcDirFile = new File(srcDir);

        File[] dirEnum = Helper.deepListFiles(srcDirFile);

        for (int i = 0; i < dirEnum.length; ++ i) {
            File file = dirEnum[i];
            String src = file.getAbsolutePath();

            // Example: with srcDir .../Fingerprint.cache/tmp, the entry
            // .../Fingerprint.cache/tmp/hub/a.js maps to dstDir + /hub/a.js; the absolute path
            // must begin with srcDir for the substring to line up.
            String dst = dstDir + src.substring(srcDir.length());

            File srcFile = new File(src);
            boolean bSrcIsDirectory = false;
            if (srcFile.exists()) {
                bSrcIsDirectory = srcFile.isDirectory();
            }
            File dstFile = new File(dst);
            boolean bDstIsDirectory = false;
            boolean bDstExists = dstFile.exists();
            if (bDstExists) {
                bDstIsDirectory = dstFile.isDirectory();

                // When either side is a file, the destination is removed; when both are
                // directories, the destination is kept so that the contents merge.
                if (!bSrcIsDirectory || !bDstIsDirectory) {
                    deepDelete(dstFile);

                    bDstExists = false;
                }
            }

            if (bSrcIsDirectory) {
                if (!bDstExists)
                    dstFile.mkdirs();
            }
            else {
                // Files are moved by rename, not copied, so the source tree loses them here.
                srcFile.renameTo(dstFile);
            }
        }

        // Removes the source root and any directories left inside it.
        deepDelete(srcDirFile);

        return true;
    }
    public static void refresh() {
        // Reloads the web views so that they pick up the changed cache content.
        FPAPI.get().restartWebViews(true, true);
    }

    //
    // deleteIfOlder section
    //
    public static int parseVersion(String str, boolean bReturnMajor) {
        // Only a string with exactly one dot parses: "3.12" gives 3 for major and 12 for minor,
        // while "3", "3.1.2" or non-numeric parts give 0.
        int result = 0;
        try {
            String[] items = str.split("\\.");
            if (items.length == 2) {
                str = bReturnMajor ? items[0] : items[1];
                result = Integer.parseInt(str);
            }
        }
        catch(Exception ignored) {
        }
        return result;
    }
    /**
     * Majors are compared first, then minors. Example: "2.5" against "2.10" has equal majors and 5
     * < 10, so the result is true; an empty string counts as 0.0, so "1.0" is not older than it.
     */
    public static boolean versionIsOlderThan(String v1, String v2) {
        int v1Major = parseVersion(v1, true);
        int v1Minor = parseVersion(v1, false);

        int v2Major = parseVersion(v2, true);
        int v2Minor = parseVersion(v2, false);

        boolean b = false;
        if (v1Major < v2Major)
            b = true;
        else {
            if (v1Major == v2Major)
                b = v1Minor < v2Minor;
            else
                b = false;
        }

        return b;
    }
    public static void deleteIfOlder() {
        // if the minor version is older than (the major version || the seed version),
        // delete the overlay
        //
        // if the major version is older than the seed,
        // delete the overlay

        JSONObject versions = Updater.getVersions();

        // Missing groups become empty objects, so optString below returns "" for them.
        JSONObject seed = versions.optJSONObject("seed");
        if (seed == null)
            seed = new JSONObject();
        JSONObject major = versions.optJSONObject("major");
        if (major == null)
            major = new JSONObject();
        JSONObject minor = versions.optJSONObject("minor");
        if (minor == null)
            minor = new JSONObject();

        // Only directory names present in the seed are checked; overlay directories with other
        // names are left alone.
        Iterator<String> i = seed.keys();
        while (i.hasNext()) {
            String dir = i.next();

            String seedVersion = seed.optString(dir);
            String majorVersion = major.optString(dir);
            String minorVersion = minor.optString(dir);

            // An empty minor version means there is no minor overlay for this directory. Both
            // checks can fire, and the second then deletes a path that is already gone.
            if (!"".equals(minorVersion)) {
                String path = "minor/" + dir;
                if (versionIsOlderThan(minorVersion, majorVersion)) {
                    FPAPI.fpLog('d', TAG, "Deleting older overlay(1): " + path);
                    replaceDirectory(path, null);
                }

                if (versionIsOlderThan(minorVersion, seedVersion)) {
                    FPAPI.fpLog('d', TAG, "Deleting older overlay(2): " + path);
                    replaceDirectory(path, null);
                }
            }

            // A major overlay is removed only when it is older than the seed; minor is never
            // compared with major here.
            if (!"".equals(majorVersion)) {
                String path = "major/" + dir;
                if (versionIsOlderThan(majorVersion, seedVersion)) {
                    FPAPI.fpLog('d', TAG, "Deleting older overlay(3): " + path);
                    replaceDirectory(path, null);
                }
            }
        }
    }
}
