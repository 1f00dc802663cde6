package com.melrania;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegate class that converts outside delegates to those that use the delegate handler
 */
public class APIDelegateBridge implements UploadData.UploadDataDelegate {
   private FingerprintAPIDelegate apiDelegate;

   public APIDelegateBridge(FingerprintAPIDelegate delegate) {
      apiDelegate = delegate;
   }

   /*
    * Delegate convenience methods
    */
   public void onLoginComplete() {
      // Each convenience method reposts the call onto the delegate handler, so the outside
      // delegate always runs on that handler's thread, never on the caller's.
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            apiDelegate.onLoginComplete();
         }
      });
   }

   public void onUIOpen() {
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            apiDelegate.onUIOpen();
         }
      });
   }

   public void onUIComplete(String mode) {
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            apiDelegate.onUIComplete(mode);
         }
      });
   }

   public void onSendMessageResponse(JSONObject data) {
      // Only the reference is captured, so changes the caller makes to the JSONObject before the
      // runnable runs are seen by the delegate.
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            apiDelegate.onSendMessageResponse(data);
         }
      });
   }

   public void onGameUpdate(JSONObject game) {
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            apiDelegate.onGameUpdate(game);
         }
      });
   }

   public void onLoading(boolean bLoading) {
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            apiDelegate.onLoading(bLoading);
         }
      });
   }

   public void onParentGateInternal(Boolean bIsParent, JSONObject details) {
      // Unboxing happens on the calling thread, so a null bIsParent throws here and not on the
      // delegate thread.
      final boolean fIsParent = bIsParent.booleanValue();
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            apiDelegate.onParentGate(fIsParent, details);
         }
      });
   }
   

   /*
    * Upload Delegate methods
    */
   @Override
   public void onUploadProgress(int progress, int sessionId) {
      // DO NOTHING
   }

   @Override
   public void onUploadComplete(boolean bSuccessful, final int sessionId, final String url) {
      FPAPI.get().getDelegateHandler().post(new Runnable() {
         @Override
         public void run() {
            // The delegate takes the session id first and the success flag second, the reverse of
            // this method's order.
            apiDelegate.onUploadComplete(sessionId, bSuccessful, url);
         }
      });
    }

   public JSONObject onResolve(final String dataID, final JSONObject server, final JSONObject client) throws JSONException {
      boolean bIsPlatformData = false;
      // Only the "sounds" data ID counts as platform data. Any other ID is resolved by the game's
      // delegate, called directly on this thread, and its string is parsed as the resolved object;
      // a null or unparsable answer throws. A null dataID throws here.
      if (dataID.contentEquals("sounds")) {
         bIsPlatformData = true;
      }
      if (!bIsPlatformData) return new JSONObject(apiDelegate.onResolve(dataID, server, client));

      //TODO: For now Platform Data always returns server data.
      return server;
   }


}
