/*
 * Uploads a byte payload to the server named in app state, on an AsyncTask worker thread, and
 * reports progress and a resulting URL to a delegate keyed by an integer id. upload creates the
 * task, registers it in a static JSON map under its id string, reports 0 on the calling thread and
 * starts the task. cancel looks the task up in that map, and the worker removes its own entry
 * after reporting completion. The request body is a single argument line naming the action, device
 * id and file suffix, followed directly by the raw payload. Success requires HTTP 200 and a
 * response body containing "http", and that whole body is passed on as the URL.
 */
package com.melrania;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The task's input parameters go unused, and the Long result is always 0.
 */
public class UploadData extends AsyncTask<String, Integer, Long> {
    private static final String TAG = "UploadData";

    private byte[] mPayloadByteArray;
    private final String mDeviceId;
    private final String mFileSuffix;
    private final UploadDataDelegate mDelegate;
    /**
     * Copied from gUploadId in the constructor and used as the map key and the delegate id.
     */
    private int mUploadId;

    public interface UploadDataDelegate {
        void onUploadProgress(int percent, int uploadId);
        void onUploadComplete(boolean bSuccessful, int uploadId, String urlString);
    }
    /**
     * Next id to hand out, starting at 1.
     */
    static int gUploadId = 1;
    /**
     * Null whenever no upload is registered; access goes through the class lock.
     */
    static JSONObject gActiveUploadsDict = null;
    public static int upload(byte[] payloadData, String device_id, String fileSuffix, UploadDataDelegate delegate) {
        UploadData ud = new UploadData(payloadData, device_id, fileSuffix, delegate);

        synchronized (UploadData.class) {
            if (gActiveUploadsDict == null)
                gActiveUploadsDict = new JSONObject();
            try {
                gActiveUploadsDict.put(ud.getUploadIdAsString(), ud);
            }
            catch(Exception ignored){}
        }

        // This 0 reaches the delegate on the caller's thread before the worker starts.
        ud.reportProgress(0);

        ud.execute();
        return ud.getUploadId();
    }
    /**
     * Lookup happens under the lock, while the removal runs after it, since
     * removeFromActiveUploadsDict takes the lock itself.
     */
    public static void cancel(int uploadId) {
        UploadData ud = null;
        synchronized (UploadData.class) {
            try{
                ud = (UploadData) gActiveUploadsDict.get(String.valueOf(uploadId));
                ud.cancel();
            }
            catch(Exception ignored){}
        }

        if (ud != null)
            ud.removeFromActiveUploadsDict();
    }

    private UploadData(byte[] payloadByteArray, String device_id, String fileSuffix, UploadDataDelegate delegate) {
        mPayloadByteArray = payloadByteArray;
        mDeviceId = device_id;
        mFileSuffix = fileSuffix;
        mDelegate = delegate;

        mUploadId = gUploadId;
        ++gUploadId;
    }
    @SuppressWarnings("unused")
    private void cancel() {
    }
    @SuppressWarnings("WeakerAccess")
    private int getUploadId() {
        return this.mUploadId;
    }
    private String getUploadIdAsString() {
        return Integer.toString(this.mUploadId);
    }
    /**
     * The delegate is called directly rather than through publishProgress, so it runs on the
     * calling thread: the caller's for 0 and the worker's for 100.
     */
    private void reportProgress(int progress) {
        mDelegate.onUploadProgress(progress, mUploadId);
    }

    // escapes a value placed inside a single-quoted argument
    private static String escapeArg(String value) {
        if (value == null)
            return "null";
        // Backslashes are escaped first so that the backslashes added for quotes are not doubled;
        // example: it's becomes it\'s. A null value becomes the word null inside the quotes.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected Long doInBackground(String... params) {
        boolean success = false;

        String server = Storage.getState("app", "server");
        // The base address comes from stored app state, with /api/v2 appended.
        String urlStr = server + "/api/v2";

        HttpURLConnection connection = null;
        String urlFromResponse = "";
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();

            // The trailing newline separates the argument line from the payload bytes that follow
            // it.
            String args = "{action: 'Upload', data: {command: 'upload', device_id: '" + escapeArg(mDeviceId) + "', fileSuffix: '" + escapeArg(mFileSuffix) + "'}}\n";
            byte[] argsByteArray = args.getBytes();
            // Example: a 90-byte argument line and a 1000-byte payload give a 1090-byte body, with
            // the payload starting at offset 90.
            byte[] HTTPBodyByteArray = new byte[argsByteArray.length + mPayloadByteArray.length];
            System.arraycopy(argsByteArray, 0, HTTPBodyByteArray, 0, argsByteArray.length);
            System.arraycopy(mPayloadByteArray, 0, HTTPBodyByteArray, argsByteArray.length, mPayloadByteArray.length);

            connection.setDoOutput(true);
            // Fixed-length streaming sends the body without buffering all of it internally, and
            // exactly this many bytes must be written.
            connection.setFixedLengthStreamingMode(HTTPBodyByteArray.length);
            // A server that does not connect, or stops sending, for 20 seconds fails the upload.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.getOutputStream().write(HTTPBodyByteArray);

            // Reading the response code completes the request; a status other than 200 leaves
            // success false and the URL empty.
            int http_status = connection.getResponseCode();
            if (http_status != HttpURLConnection.HTTP_OK) {
                FPAPI.fpLog('d', TAG, "error in upload. response code is " + http_status);
            }
            else {
                InputStream in = new BufferedInputStream(connection.getInputStream());

                String responseString = readStream(in);
                // Any 200 response containing "http" counts as success, and the whole body becomes
                // the URL.
                if (responseString.indexOf("http") != -1) {
                    success = true;
                    urlFromResponse = responseString;
                    this.reportProgress(100);
                }
            }
        }
        catch(Exception e) {
            FPAPI.fpLog('e', TAG, "Exception in UploadData::upload():", e);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }

        // The completion callback runs on the worker thread on every path, with an empty URL on
        // failure.
        mDelegate.onUploadComplete(success, mUploadId, urlFromResponse);
        this.removeFromActiveUploadsDict();
        return 0L;
    }

    /**
     * Reads one byte at a time, which the BufferedInputStream wrapper makes cheap; toString
     * decodes with the default charset, and an IOException yields "", which the success check then
     * rejects.
     */
    private String readStream(InputStream stream) {

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int data = stream.read();
            while (data != -1) {
                buffer.write(data);
                data = stream.read();
            }

            return buffer.toString();
        } catch (IOException e) {
            return "";
        }
    }

    private void removeFromActiveUploadsDict() {
        // This uses the same class lock as upload and cancel; the map is reset to null once the
        // last entry is removed.
        synchronized (UploadData.class) {
            if (gActiveUploadsDict != null) {
                gActiveUploadsDict.remove(this.getUploadIdAsString());
                if (gActiveUploadsDict.length() == 0)
                    gActiveUploadsDict = null;
            }
        }
    }
}
