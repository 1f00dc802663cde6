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
 * Sends {"data": ..., "action": ...} to <server>/api/v2 as a POST, since setDoOutput implies POST.
 * The outcome goes to the delegate.
 */
public class FPRequest extends AsyncTask <String, Integer, Long> {
    private final static String TAG="FPRequest";

    /**
     * The request stays in gActiveFPRequestsDict, keyed by id, until doInBackground finishes or it
     * is cancelled. This holds a reference for its whole run. The request is returned so that the
     * caller can cancel it.
     */
    public static FPRequest requestAsynchronous(String myRequest, JSONObject myData, FPRequestDelegateInterface delegate) {
        JSONObject payloadJSONObject = new JSONObject();   // full payload (includes data object)
        try {
            payloadJSONObject.put("data", myData);
            payloadJSONObject.put("action", myRequest);
        } catch (Exception e) {}
        String payload = payloadJSONObject.toString();
        FPRequest fpr = new FPRequest(delegate, payload);
        synchronized (FPRequest.class) {
            if (gActiveFPRequestsDict==null)
                gActiveFPRequestsDict = new JSONObject();
            try {
                gActiveFPRequestsDict.put(fpr.getFPRequestIdAsString(), fpr);
            } catch (Exception e) {}
        }
        fpr.execute();
        return fpr;
    }

    private final FPRequestDelegateInterface mDelegate;
    private final String mPayload;

    static JSONObject gActiveFPRequestsDict = null;
    /**
     * Ids start at 1 and increase per request.
     */
    static int gFPRequestId=1;
    private String responseString = "";
    private int mFPRequestId;

    private FPRequest(FPRequestDelegateInterface delegate, String payload) {
        mPayload = payload;
        mDelegate = delegate;
        mFPRequestId = gFPRequestId;
        ++gFPRequestId;
    }

    private String getFPRequestIdAsString()
    {
        return Integer.toString(mFPRequestId);
    }

    @Override
    protected Long doInBackground(String... urls) {
        HttpURLConnection connection = null;
        boolean success = false;
        String result = "";

        // The server comes from stored state. The urls argument is ignored, and execute() passes
        // none.
        String server = Storage.getState("app", "server");
        String urlStr = server + "/api/v2";
        try {
            URL url = new URL(urlStr);

            connection = (HttpURLConnection) url.openConnection();

            // convert payload string to byte array
            byte[] HTTPBodyByteArray = mPayload.getBytes();

            // send request
            connection.setDoOutput(true);
            // The fixed length must equal exactly the number of bytes written, or the stream
            // fails.
            connection.setFixedLengthStreamingMode(HTTPBodyByteArray.length);
            // A server that does not connect, or stops sending, for 20 seconds fails the request.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.getOutputStream().write(HTTPBodyByteArray);

            // on success, read the response body
            int http_status = connection.getResponseCode();
            // Any status other than 200, even another 2xx, is reported as failure with an empty
            // result.
            if (http_status != HttpURLConnection.HTTP_OK) {
                FPAPI.fpLog('d',TAG,"error in FPRequest. response code is " + http_status);
            }
            else {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                result = readStream(in);
                success = true;
            }

        } catch (Exception e) {
            FPAPI.fpLog('e',TAG,"Exception in FPRequest:", e);
        }
        finally {
            if (connection!=null)
                connection.disconnect();
        }

        // The delegate is called on the background thread, not the UI thread, unless the request
        // was cancelled. On failure it gets false and "".
        if (!isCancelled())
            mDelegate.onFPRequestComplete(success,result);
        removeFromActiveFPRequestDict();
        return 0L;
    }

    // read errors go to the caller, which reports the request as failed
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while(i != -1) {
            bo.write(i);
            i = is.read();
        }
        return bo.toString();
    }

    // a request cancelled before it ran never reaches doInBackground
    @Override
    protected void onCancelled() {
        removeFromActiveFPRequestDict();
    }

    private void removeFromActiveFPRequestDict() {
        synchronized (FPRequest.class) {
            if (gActiveFPRequestsDict!=null) {
                gActiveFPRequestsDict.remove(getFPRequestIdAsString());
                if (gActiveFPRequestsDict.length() == 0) {
                    gActiveFPRequestsDict = null;
                }
            }
        }
    }

    public interface FPRequestDelegateInterface {
        public void onFPRequestComplete(boolean success, String result);
    }
}
