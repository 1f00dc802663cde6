package com.melrania;

import org.json.JSONObject;

//The NDK delegate dispatches delegate events across the JNI boundary directly,
//unless a delegate dispatcher has been set.

public class APIDelegateNDK extends APIDelegateBase {
    private static final String TAG = "APIDelegateNDK";
    private native void nativeDispatch(String json);
    public static native void nativeDispatchDirect(String json);

    @Override
    protected void dispatch(final JSONObject obj) {
        // The dispatcher is looked up on every dispatch, so setting or clearing it takes effect
        // from the next message on.
        Fingerprint.FingerprintDelegateDispatcher delegateDispatcher = Fingerprint.GetAPI().getDelegateDispatcher();
        if (delegateDispatcher != null) {
           delegateDispatcher.dispatch(obj.toString());
        }
        else {
           nativeDispatch(obj.toString());
        }
    }
}
