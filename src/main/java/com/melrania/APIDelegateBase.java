package com.melrania;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

//this class is abstract so we can just implement the very few methods specific to each platform
public abstract class APIDelegateBase implements FingerprintAPIDelegate {
    private static final String TAG = "FingerprintAPIDelegate";

    /**
     * Each subclass delivers the finished message to its platform. Every event below builds a JSON
     * object whose "method" key names the callback, with its arguments under fixed keys.
     */
    protected abstract void dispatch(final JSONObject obj);

    public void onLoginComplete() {
        FPAPI.fpLog('d', TAG, "onLoginComplete");
        // Any exception while building or dispatching the message is caught and dropped, so a
        // callback never throws back into its caller.
        try {
            JSONObject obj = new JSONObject();
            obj.put("method","onLoginComplete");
            dispatch(obj);
        } catch (Exception e)
        {
        }    
    }

    public void onUIOpen() {
        FPAPI.fpLog('d', TAG, "onUIOpen");

        try {
            JSONObject obj = new JSONObject();

            obj.put("method","onUIOpen");

            dispatch(obj);
        } catch (Exception e)
        {
        }    
    }

    public void onUIComplete(String mode) {
        FPAPI.fpLog('d', TAG, "onUIComplete");

        try {
            JSONObject obj = new JSONObject();

            obj.put("method",     "onUIComplete");
            obj.put("mode",       mode);

            dispatch(obj);
        } catch (Exception e)
        {
        }    
    }

    public void onUploadComplete(int uploadID, boolean bSuccess, String url)
    {
        try {
            JSONObject obj = new JSONObject();

            obj.put("method",    "onUploadComplete");
            obj.put("uploadID", uploadID);
            obj.put("bSuccess", bSuccess);
            obj.put("url",      url);

            dispatch(obj);
        } catch (Exception e)
        {
        }
    }

    //must be called to release the waiting onResolve
    public void setResolveResult(String result)
    {
        // The result must be stored before the count-down, so the thread waiting in onResolve
        // finds it when it wakes.
        mResolveResult = result;
        mLatch.countDown();
    }

    //note this is an "interactive" method so it's synchronous to finish the implementation
    private FPCountDownLatch mLatch;
    private String mResolveResult;
    public String onResolve(String dataID, JSONObject server, JSONObject client) { 
        // Calls must not overlap. A second call replaces the shared latch and result field that
        // the first call is waiting on.
        mLatch = new FPCountDownLatch("APIDelegateBase.onResolve", 1);
        mResolveResult = null; // a wait that runs out gives null, not an earlier call's answer

        //this is a synchronous interface: the message goes out on the main thread (at once when
        //called there, as loadData does, else posted to it) and we wait for the answer below
        Handler uiHandler = FPAPI.get().getUIHandler();
        Runnable send = new Runnable() {
           @Override
           public void run() {
               try {
                   JSONObject obj = new JSONObject();

                   obj.put("method",    "onResolve");
                   obj.put("dataID",    dataID);
                   obj.put("server",    server);
                   obj.put("client",    client);

                   dispatch(obj);
               } catch (Exception e) {
               }
           }
        };
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            send.run();
        } else {
            uiHandler.post(send);
        }

        // This blocks the calling thread until setResolveResult is called (by the dispatcher, or
        // from another thread) or the latch's wait runs out.
        mLatch.awaitWithWarnings();
        return mResolveResult;
    }

    public void onSendMessageResponse(JSONObject data) {
        try {
            JSONObject obj = new JSONObject();

            obj.put("method", "onSendMessageResponse");
            obj.put("data",   data);

            dispatch(obj);
        } catch (Exception e)
        {
        }
    }

    public void onGameUpdate(JSONObject game) {
        try {
            JSONObject obj = new JSONObject();

            obj.put("method", "onGameUpdate");
            obj.put("game",   game);

            dispatch(obj);
        } catch (Exception e)
        {
        }
    }


    public void onLoading(boolean bLoading) {
        try {
            JSONObject obj = new JSONObject();

            obj.put("method",   "onLoading");
            obj.put("bLoading",  bLoading);

            dispatch(obj);
        } catch (Exception e)
        {
        }
    }

    public void onParentGate(boolean bIsParent, JSONObject details)
    {
        try {
            JSONObject obj = new JSONObject();

            obj.put("method",   "onParentGate");
            obj.put("bIsParent",  bIsParent);
            obj.put("details",  details);

            dispatch(obj);
        }
        catch (Exception e)
        {
        }
    }
}
