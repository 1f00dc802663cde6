/*
 * Downloads one URL to a local file on an AsyncTask worker thread and reports percentage progress
 * and the outcome to a delegate, keyed by a per-download integer id. A static JSON object maps id
 * strings to live tasks: download adds an entry under the class lock, and the worker removes its
 * own entry after notifying the delegate, as does cancel for a known id. Progress arrives on the
 * UI thread while completion is reported on the worker thread, so a completion flag guarded by the
 * task's lock keeps late progress from following completion.
 */
package com.melrania;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DownloadFile extends AsyncTask<String, Integer, Long> {
    private static final String TAG = "DownloadFile";
    
    private final String mURL;
    private final File mPath;
    private final DownloadDelegateInterface mDelegate;
    private int mDownloadId;
    private boolean mComplete = false;
    
	/**
	 * Null whenever no download is registered; download recreates it lazily.
	 */
	static JSONObject gActiveDownloadsDict = null;
	/**
	 * Only advanced in the constructor, which only the synchronized download calls, so ids are
	 * unique and never reused within the process.
	 */
	static int gDownloadId = 1;
	/**
	 * download, cancel and the worker thread's removal share the registry, so each holds the class lock.
	 */
    public static synchronized int download(String url, String path, DownloadDelegateInterface delegate) {
    	DownloadFile df = new DownloadFile(url, path, delegate);
		if (gActiveDownloadsDict == null) {
			gActiveDownloadsDict = new JSONObject();
		}
		try {
			gActiveDownloadsDict.put(df.getDownloadIdAsString(), df);
		} catch (Exception e) {}
        // The entry is registered before execute, so the worker's removal cannot run ahead of the
        // insertion.
        df.execute(url);
        return df.getDownloadId();
    }
    
    public static synchronized void cancel(int sessionId) {
		DownloadFile df = null;
		try {
			// An unknown id or a null registry throws here and is swallowed, leaving df null so
			// nothing is removed.
			df = (DownloadFile)gActiveDownloadsDict.get(String.valueOf(sessionId));
			df.cancel();
		} catch (Exception e) {
		}
		
		if (df != null) {
			df.removeFromActiveDownloadsDict();
		}
	}
    
    private DownloadFile(String url, String path, DownloadDelegateInterface delegate) {
        mURL      = url;
        mDelegate = delegate;
        mPath     = new File(path);
        mDownloadId = gDownloadId++;
    }

    private void cancel() {
    	//do nothing for now
	}

	private int getDownloadId() {
        return mDownloadId;
    }
    
    private String getDownloadIdAsString() {
        return Integer.toString(mDownloadId);
    }
    
    @Override
    protected Long doInBackground(String... urls) {
        long total = 0;
        boolean success = false;
        InputStream input = null;
        OutputStream output = null;
        try {
            int numURLs = urls.length;
            if (numURLs == 0) {
                return null;
            }
            URL url = new URL(urls[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // The content length may be -1 when the server does not send one; reportProgress then
            // reports 0.
            int fileLength = connection.getContentLength();

            // download the file
            input = url.openStream();

            // make sure the directory for this file exists
            String pathParent = mPath.getParent();
            File pathParentFile = new File ( pathParent );				
            pathParentFile.mkdirs();
            
            output = new FileOutputStream (mPath);
            byte data[] = new byte[65536];
            int count;
            
            while ((count = input.read(data)) != -1) {
                total += count;
                reportProgress(total, fileLength);
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            success = true;
        } catch (IOException e) {
			FPAPI.fpLog('d', TAG, "DownloadFile doInBackground exception. Make sure device is on (turn on the screen); wireless radio is not on until screen is on.");

         } finally {
            try {
                if (output != null) output.close();
            } catch (IOException ignored) {}
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {}
        }

        // Set under the task's lock so that a queued onProgressUpdate sees it and drops its
        // progress.
        synchronized (this) {
            mComplete = true;
        }
        // The delegate is called on the worker thread while the entry is still registered; it runs
        // after a failure too, with success false.
        mDelegate.onDownloadComplete(success, mDownloadId);
		removeFromActiveDownloadsDict();
        // On failure this is the byte count read before the error, not an error marker.
        return total;
    }
    
    protected void reportProgress(long total, int fileLength) {
        int p = 0;
        if (fileLength > 0) {
            // For example, 32768 of 65536 bytes gives 50; the long product avoids int overflow on
            // large files.
            p = (int)(total*100/fileLength);
        }
        if (p < 0) p = 0;
        // Progress is capped at 99, so 100 is never published and only onDownloadComplete marks
        // the end; a body longer than the stated length would otherwise exceed 100.
        if (p > 99) p = 99;
        publishProgress(p);        
    }
    
    @Override
    protected void onProgressUpdate(Integer...progress) {
        // AsyncTask runs this on the UI thread, so progress and completion callbacks arrive on
        // different threads. Progress still queued when the download completes is dropped, so
        // none follows the completion.
        synchronized (this) {
            if (!mComplete)
                mDelegate.onDownloadProgress(progress[0], mDownloadId);
        }
    }
    
    private void removeFromActiveDownloadsDict() {
   		synchronized (DownloadFile.class) {
   			if (gActiveDownloadsDict != null) {
   				gActiveDownloadsDict.remove(this.getDownloadIdAsString());
   				// An emptied registry is dropped back to null, matching the lazy creation in
   				// download.
   				if (gActiveDownloadsDict.length() == 0) {
   					gActiveDownloadsDict = null;
   				}
   			}
   		}
   	}
    

    public interface DownloadDelegateInterface { 
        
        void onDownloadProgress(int progress, int downloadId);
        
        void onDownloadComplete(boolean success, int downloadId);
        
    }
}
