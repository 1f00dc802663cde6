/*
 * Extracts a zip archive into a target directory on an AsyncTask worker thread and reports percent
 * progress and a final result to a delegate, keyed by an integer id. The static unzip method
 * creates the task, records it in a class-wide JSON map under its id string, and starts it. cancel
 * looks the task up in that map, and the worker removes its own entry once it has reported
 * completion. Progress counts entries: the archive is opened once as a ZipFile only to count them,
 * then streamed entry by entry. The mComplete flag, guarded by the instance lock, keeps queued
 * progress updates from reaching the delegate after the final 100 or completion.
 */
package com.melrania;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The task's input parameters go unused; progress values are percents, and the Long result is the
 * number of entries read.
 */
public class Unzipper extends AsyncTask<String, Integer, Long> {
    private static final String TAG = "Unzipper";
    private final File mZipFile;
    private final File mUnzipToPath;
    private final UnzipperDelegate mDelegate;
    /**
     * Copied from gUnzipperId at construction; Updater.unzip reads gUnzipperId just before calling
     * unzip, so its session gets the same number.
     */
    private int mUnzipperId;
    /**
     * The worker sets this before its final 100 callback and again before completion, and
     * onProgressUpdate reads it; both sides hold this instance's lock.
     */
    private boolean mComplete = false;

    interface UnzipperDelegate {
        void onUnzipProgress(int percent, int unzipperId);
        void onUnzipComplete(boolean bSuccessful, int unzipperId);
    }

    /**
     * Next id to hand out, starting at 1; each construction takes the current value and then
     * increments it.
     */
    static int gUnzipperId = 1;
    /**
     * Maps id strings to running tasks; it is null whenever no task is registered, so each user
     * either checks it or recreates it.
     */
    static JSONObject gActiveUnzippersDict = null;
    /**
     * Registers the task under its id string before starting it, so cancel can find it. The
     * returned id is the key used by cancel and by the delegate callbacks. unzip, cancel and the
     * worker thread's removal share the map, so each holds the class lock.
     */
    public static synchronized int unzip(String zipFileArg, String unzipToPathArg, UnzipperDelegate delegate) {
        Unzipper unzipper = new Unzipper(zipFileArg, unzipToPathArg, delegate);

        if (gActiveUnzippersDict == null)
            gActiveUnzippersDict = new JSONObject();
        try{
            gActiveUnzippersDict.put(unzipper.getUnzipperIdAsString(), unzipper);
        }
        catch(Exception ignored){}

        // The map entry is added before execute, so the worker's removal after completion finds
        // this entry.
        unzipper.execute();
        return unzipper.getUnzipperId();
    }

    public static synchronized void cancel(int unzipperId) {
        Unzipper unzipper = null;
        try{
            // If the map is null or the id is absent, this line throws; the exception is swallowed
            // and unzipper stays null, so nothing is removed.
            unzipper = (Unzipper) gActiveUnzippersDict.get(String.valueOf(unzipperId));
            unzipper.cancel();
        }
        catch(Exception ignored){}

        if (unzipper != null)
            unzipper.removeFromActiveUnzippersDict();
    }

    private Unzipper(String zipFileArg, String unzipToPathArg, UnzipperDelegate delegate) {
        mZipFile = new File(zipFileArg);
        mUnzipToPath = new File(unzipToPathArg);
        mDelegate = delegate;

        mUnzipperId = gUnzipperId;
        ++gUnzipperId;
    }

    @SuppressWarnings("unused")
    private void cancel() {
    }

    @SuppressWarnings("WeakerAccess")
    private int getUnzipperId() {
        return mUnzipperId;
    }

    private String getUnzipperIdAsString() {
        return Integer.toString(mUnzipperId);
    }

    @Override
    protected Long doInBackground(String... params) {
        boolean success = false;
        long index = 0;
        ZipInputStream zis = null;
        FileOutputStream fout = null;

        try {
            FileInputStream fin = new FileInputStream(mZipFile);
            zis = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;

            ZipFile zipFile = new ZipFile(mZipFile);
            // The count includes directory entries and serves as the progress denominator; the
            // extraction itself streams through zis.
            int fileCount = zipFile.size();
            zipFile.close();

            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                ++index;
                // Progress is sent before the entry is written, so with 4 entries the first
                // reports 25 and the last reports 99 rather than 100.
                reportProgress(index, fileCount);

                String zipFileName = ze.getName();
                // skip entries that would land outside the target directory
                File entryFile = new File(mUnzipToPath, zipFileName);
                // Adding the separator makes a sibling directory such as out2 fail the prefix test
                // for out; an entry like ../x resolves above the target and is skipped, but it is
                // still counted in index.
                if (!entryFile.getCanonicalPath().startsWith(mUnzipToPath.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    File zipFileNameWithPath = new File(mUnzipToPath + "/" + zipFileName);
                    zipFileNameWithPath.mkdirs();
                } else {
                    String fullUnzipPath = mUnzipToPath + "/" + zipFileName;
                    File fullUnzipPathFile = new File(fullUnzipPath);
                    File parentUnzipPathFile = fullUnzipPathFile.getParentFile();
                    // Parent directories are created for every file, because a directory entry may
                    // be missing or may come after its files.
                    parentUnzipPathFile.mkdirs();

                    final int BUFF_SIZE = 64 * 1024;
                    byte[] buffer = new byte[BUFF_SIZE];
                    fout = new FileOutputStream(fullUnzipPath);
                    int count = 0;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                        fout.write(buffer, 0, count);
                    }

                    fout.close();
                }
                zis.closeEntry();
            }

            zis.close();
            success = true;
            synchronized (this) {
                mComplete = true;
            }
            // This 100 goes to the delegate directly on the worker thread, not through
            // publishProgress.
            mDelegate.onUnzipProgress(100, mUnzipperId);
        }
        catch(Exception e)
        {
            FPAPI.fpLog('d', TAG, "unzip error");
        }
        finally {
            try {
                if (fout != null) fout.close();
            } catch(Exception ignored){}
            try {
                if (zis != null) zis.close();
            } catch(Exception ignored){}
        }

        // Setting the flag again here means the failure path also blocks queued progress before
        // the completion callback.
        synchronized (this) {
            mComplete = true;
        }
        // Both callbacks here run on the worker thread; Updater turns success into 100 and failure
        // into -1.
        mDelegate.onUnzipComplete(success, mUnzipperId);
        removeFromActiveUnzippersDict();

        // Counts every entry reached, including skipped ones and any reached before a failure.
        return index;
    }

    @SuppressWarnings("WeakerAccess")
    protected void reportProgress(long index, int fileCount){
        // Example: index 3 with fileCount 4 gives 0.75 and p 75; a zero count leaves p at 0, and
        // the cap at 99 leaves 100 to the success path.
        float percent = 0;
        if (fileCount > 0)
            percent = (float) index / fileCount;
        int p = (int) (100 * percent);
        if (p < 0) p = 0;
        if (p > 99) p = 99;
        publishProgress(p);
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        // Progress still queued when the worker sends 100 or completion is dropped, so none
        // follows them.
        synchronized (this) {
            if (!mComplete)
                mDelegate.onUnzipProgress(percent[0], mUnzipperId);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void removeFromActiveUnzippersDict() {
        // This is the same class lock that the synchronized static unzip and cancel hold.
        synchronized (Unzipper.class) {
            if (gActiveUnzippersDict != null) {
                gActiveUnzippersDict.remove(getUnzipperIdAsString());
                // Dropping the empty map means unzip recreates it on the next registration.
                if (gActiveUnzippersDict.length() == 0)
                    gActiveUnzippersDict = null;
            }
        }
    }
}
