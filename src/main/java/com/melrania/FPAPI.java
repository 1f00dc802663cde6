/*
 * Hosts a game-facing SDK as a singleton. Four layered web views (multiplayer, login, hub, alert)
 * are kept in static arrays indexed by layer. Public calls become JavaScript evaluated in one of
 * those layers, and each entry point goes through doMethod, which runs the work inline on the main
 * thread or posts it there and blocks the caller until it finishes. onCreate must run first
 * because it sets the activity, the UI handler and the stored app state. Visibility changes are
 * counted across layers so the delegate hears onUIOpen and onUIComplete on transitions. Game data
 * records in Storage merge a client copy with a server copy.
 */
package com.melrania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fiksu.asotracking.FiksuIntegrationError;
import com.fiksu.asotracking.FiksuTrackingManager;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The main API
public class FPAPI implements FPRequest.FPRequestDelegateInterface {

    private static final String TAG = "FPAPI";
    /**
     * Prefixed to every tag in fpLog, so a call tagged "FPAPI" logs under
     * "FingerprintConsoleMsg:FPAPI".
     */
    private static final String PLATFORM_TAG = "FingerprintConsoleMsg";
    private static final String playStorePackage = "com.android.vending";

    /**
     * Set in onCreate. Used for the window, resources, the content resolver and dialogs, so other
     * methods depend on onCreate having run.
     */
    private Activity mActivity;

    /**
     * Assigned only by setDelegateInternal. refreshVisibility, the conflict path of
     * loadDataInternal, uploads and callAPIDelegate all dereference it, so a delegate has to be
     * set before layers open or data conflicts occur.
     */
    private APIDelegateBridge apiDelegateBridge;
    protected FacebookWrapper facebookWrapper;

    /**
     * Three-state cache. Null means undecided, and getDelegateHandler resolves it once from the
     * stored bDelegateWorkerThread option, then keeps that answer for the life of the instance.
     */
    private Boolean useUIThreadDelegate = null;
    private String mSDCardBaseLocation;

    /**
     * Built in onCreate on the calling thread's looper. doMethod and the resume poll post
     * main-thread work through it.
     */
    private Handler uiHandler;
    /**
     * Recreated on every onResume and left pointing at a quit looper after onPause, so posts made
     * between pause and resume are not run.
     */
    Handler workerHandler;
    private HandlerThread workerThread;

    /**
     * The order of these names in the names array fixes each layer's slot: multiplayer 0, login 1,
     * hub 2, alert 3. stopWebViews and onBackPressedInternal use slots 1 and 2 by number.
     */
    public static final String MULTIPLAYER = "multiplayer";
    public static final String LOGIN       = "login";
    public static final String HUB         = "hub";
    public static final String ALERT       = "alert";
    protected static final int LAYER_COUNT = 4;
    /**
     * One slot per layer in names order. A null slot means the layer was never created or has been
     * destroyed.
     */
    protected static FPWebView[] gWebView = new FPWebView[LAYER_COUNT];
    /**
     * Visibility each layer has asked for through webViewShow. refreshVisibility turns it into
     * real show or hide calls, and only while mbCanBeVisible is true.
     */
    protected static boolean[] gbWebViewVisible = new boolean[LAYER_COUNT];
    /**
     * Last frame applied to each layer. countAsOpen reads the hub's entry to decide whether enough
     * of it is on screen.
     */
    protected static Rect[] gSetFrame = new Rect[LAYER_COUNT];
    /**
     * Mode handed to onUIComplete the next time every layer closes, then reset to null. With none
     * set, the delegate receives an empty string.
     */
    protected static String gNextUICompleteMode = null;
    /**
     * Slot of the layer that gets onShowNotification calls from webViewShow, or -1 when no layer
     * has registered.
     */
    protected static int gShowNotificationTarget = -1;
    protected static String[] names = { MULTIPLAYER, LOGIN, HUB, ALERT };

    /**
     * Seconds timestamp appended to layer URLs to force cache misses. It stays -1 until the first
     * restartWebViews picks a value, and is replaced when a new unique value is requested.
     */
    protected static long now = -1;
    /**
     * Text of the launching intent's "launchOptions" extra. It is never cleared here, so every
     * login call forwards it to the login layer again.
     */
    protected static String launchOptions = null;

    /**
     * Static so a recreated activity in the same process does not initialize the tracking manager
     * again. It stays false after an integration error, so the next onCreate retries.
     */
    private static boolean gFiksuInitialized = false;

    /**
     * While true, onPause and onResume skip updater runs, JavaScript suspend and resume calls, and
     * analytics suspend and resume. pickContact sets it so that leaving for the picker is not
     * treated as the app going to the background.
     */
    protected static boolean bypassPauseResume = false;
    /**
     * True while web views restart without the blocking start screen. metric and metricScreen drop
     * events until webViewReady sees every layer initialized.
     */
    private static boolean gbSuppressMetrics = false;
    private static FPAPI gInstance;
    /**
     * Set by startSDKs once both analytics keys are non-empty. Until then, metrics are queued
     * through LocalyticsWrapper.queueEvent and not sent to an instance.
     */
    private boolean gbHaveLocalyticsId = false;
    /**
     * Makes startSDKs start the SDKs at most once. Later bootstrap replies then do nothing more.
     */
    private boolean mbDidStartSDKs = false;
    private FPActivityLifecycleCallbacks fpActivityLifecycleCallbacks;

    // Set by the lifecycle callbacks; onResume uses them to decide whether the
    // normal pause/resume handling should be bypassed.
    private boolean mActivityWasStopped;
    private boolean mActivityWasPaused;

    /**
     * Raw options object from onCreate, returned unchanged by getFPOptions. The normalized flags
     * live in Storage.
     */
    private JSONObject mFPOptions;

    /**
     * Seconds timestamp of the last bootstrap request. Starting at 0, the first updateMetaData
     * call always sends.
     */
    private long mLastMetaDataCheck = 0;
    /**
     * False until a login happens after launch. While false, refreshVisibility hides every layer
     * regardless of gbWebViewVisible.
     */
    private boolean mbCanBeVisible;
    /**
     * Count of layers countAsOpen reported at the last refreshVisibility. A change from 0 to more
     * than 0, or back to 0, fires the delegate callbacks.
     */
    private int gVisibleCount = 0;
    /**
     * launched and pendingLogin are read and written under this object's lock, by loginInternal
     * and by the resume poll. A login that arrives before the layers are ready is therefore run
     * exactly once, by the poll.
     */
    private boolean launched = false;
    private boolean pendingLogin = false;
    private LocalyticsWrapper mLocalyticsWrapper;

    /**
     * Creates the single instance on the first call and returns the same object afterwards. The
     * static layer arrays outlive any activity it is attached to.
     */
    public static FPAPI get() {
        if (gInstance == null) {
            gInstance = new FPAPI();
        }
        return gInstance;
    }

    private FPAPI() {
    }

    /**
     * Must precede every other call. It records the activity, validates resources, reads launch
     * options, normalizes the options into Storage, settles which server to use and tries to start
     * the analytics SDKs. When the SDK ids are not yet stored, startSDKs triggers an asynchronous
     * bootstrap request instead.
     */
    public void onCreate(Activity activity, JSONObject fpOptions) {
        FPAPI.fpLog('i', TAG, "Fingerprint SDK native version: " + FPVersion.FINGERPRINT_SDK2_VERSION);
        FPAPI.fpLog('i', TAG, "Fingerprint SDK build time: " + Config.BUILD_TIME);

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Turns off persistent HTTP connections for java.net connections across the whole process,
        // not just for this SDK.
        System.setProperty("http.keepAlive", "false");
        mActivity = activity;

        FileUtils.init(mActivity);
        Config.init();

        // Activity lifecycle callbacks exist only from API level 14, so older devices get no
        // lifecycle tracking and onResume's paused/stopped logic is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (fpActivityLifecycleCallbacks == null) {
                fpActivityLifecycleCallbacks = new FPActivityLifecycleCallbacks();
            }
        }

        ValidateGame.validateFingerprintResFiles();
        ValidateGame.validateFingerprintAssetsAndManifestEntries();

        // Runs only until one initialization succeeds. After an integration error the error is
        // logged and startup continues without tracking.
        if (!gFiksuInitialized) {
            try {
                FiksuTrackingManager.initialize(get().getActivity().getApplication());
                gFiksuInitialized = true;
            } catch (FiksuIntegrationError e) {
                FPAPI.fpLog('e', TAG, "Fingerprint SDK integration error: must add receiver for Fiksu to AndroidManifest.xml!");
            }
        }

        // Grab the bundle from the intent that's used to create this activity to get the launch options
        Bundle launchOptionsBundle = activity.getIntent().getExtras();
        // An intent with no launchOptions extra leaves the static value from an earlier launch in
        // place.
        if (launchOptionsBundle != null) {
            String launchOptionsString = launchOptionsBundle.getString("launchOptions");
            if (launchOptionsString != null) {
                launchOptions = launchOptionsString;
            }
        }

        // Reset so the resume poll treats the next fully initialized state as a fresh launch and
        // runs any pending login.
        launched = false;
        SendingScreen.create();
        uiHandler = new Handler();

        Storage.setState("app", "model", Build.MODEL);
        Storage.setState("app", "device_id", DeviceId.get(activity));

        Storage.setState("app", "game_id", Config.GAME_ID);
        Storage.setState("app", "sdk_version", FPVersion.FINGERPRINT_SDK2_VERSION);
        Storage.setState("app", "bPartnerMode", Boolean.toString(Config.GetIsPartnerModeEnabled()));

        // Each call writes the option into the "app" state as "true" or "false". A missing option
        // is stored as "false", so later reads such as getDelegateHandler's never see null for
        // these names.
        mFPOptions = fpOptions;
        setBooleanOption(fpOptions, "bMultiplayer");
        setBooleanOption(fpOptions, "bLandscape");
        setBooleanOption(fpOptions, "bPracticeRound");
        setBooleanOption(fpOptions, "bSuppressPauseScreen");
        setBooleanOption(fpOptions, "bDeferredRegistration");
        setBooleanOption(fpOptions, "bDelegateWorkerThread");

        // The partner is always written from the constant here and then read back from Storage for
        // the checks below.
        String partnerKey = Constants.PARTNER_FINGERPRINT;
        Storage.setState("app", "partner", partnerKey);
        fpLog('i', TAG, "Fingerprint SDK partner: " + partnerKey);

        String partner = Storage.getState("app", "partner");

        if (Config.PRODUCTION) {
            String server = Storage.getState("app", "server");
            if (server != null && !server.equals("")) {
                int r = server.indexOf("http");
                if (r != 0) {
                    server = "";
                }
                // Each known production/QA pair belongs to one partner. A pair that doesn't match
                // the current partner clears the server. A server outside all three pairs passes
                // these checks unchanged.
                Boolean partnerAndProdServerMatches = true;
                if ((server.equals("https://sdk2-prod.melrania.com") ||
                    (server.equals("https://sdk2-qa.melrania.com"))) && !partner.equals(Constants.PARTNER_FINGERPRINT)) {
                    partnerAndProdServerMatches = false;
                }
                if ((server.equals("https://astro-prod.melrania.com") ||
                    (server.equals("https://astro-qa.melrania.com"))) && !partner.equals(Constants.PARTNER_ASTRO)) {
                    partnerAndProdServerMatches = false;
                }
                if ((server.equals("https://sylvan-prod.melrania.com") ||
                        (server.equals("https://sylvan-qa.melrania.com"))) && !partner.equals(Constants.PARTNER_SYLVAN)) {
                    partnerAndProdServerMatches = false;
                }
                if (!partnerAndProdServerMatches) {
                    // Cleared to null so the check below writes the default server after the alert
                    // is shown.
                    server = null;
                    FPAPI.get().showAlert("The locally-cached server value doesn't match the partner. Resetting the server value.");
                }
            }
            if (server == null || server.equals("")) {
                Storage.setState("app", "server", Config.GetDefaultServer());
            }
        }
        else {
            Storage.setState("app", "server", Config.GetDefaultServer());
        }

        Storage.setState("app", "bUseUpdater", Boolean.toString(false));

        // Only these two partners get the native splash screen.
        if (partner.equals(Constants.PARTNER_ASTRO) || (partner.equals(Constants.PARTNER_SYLVAN))) {
            SendingScreen.showNativeSplash(partner);
        }

        Storage.getStorageFilePath("game/");
        Storage.setState("app", "bHasEmbeddedStore", "false");

        try {
            FPAPI.fpLog('i', TAG, "Fingerprint SDK hub versions:" + Updater.getVersions().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FPAPI.fpLog('i', TAG, "Environmental info:" +
                        "\nAPI level: " + Build.VERSION.SDK_INT +
                        "\nManufacturer: " + Build.MANUFACTURER +
                        "\nModel: " + Build.MODEL +
                        "\nHardware: " + Build.HARDWARE +
                        "\nProduct: " + Build.PRODUCT +
                        "\nStorage state: " + Environment.getExternalStorageState() +
                        "\nFingerprint cache dir: " + FileUtils.getFpNonAssetsPath()
        );

        // May return early without starting anything. In that case it fires a bootstrap request
        // whose reply reaches onFPRequestComplete, which calls startSDKs again.
        startSDKs();

        NativeUpdater.run(true, false);
    }

    public void activityWasStopped() {
        FPAPI.fpLog('i', TAG, "activityWasStopped");
        // Read and cleared by the next onResume, on API level 14 and up.
        mActivityWasStopped = true;
    }

    public void activityWasPaused() {
        FPAPI.fpLog('i', TAG, "activityWasPaused");
        mActivityWasPaused = true;
    }

    /**
     * A resume after a pause with no stop sets bypassPauseResume, so the matching poll skips
     * resume work and then clears the flag. A resume after a stop, or a bypass already set by
     * pickContact, leaves the flag as it is. The worker thread then polls every 100 ms until all
     * four layers report initialized.
     */
    public void onResume(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!bypassPauseResume) {
                if (mActivityWasStopped) {
                    bypassPauseResume = false;
                }
                else if (mActivityWasPaused) {
                    bypassPauseResume = true;
                }
            }

            mActivityWasStopped = false;
            mActivityWasPaused = false;
        }

        // A new worker thread is started on each resume because onPause quits the previous one.
        workerThread = new HandlerThread("fpworker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // A bypassed resume does not run the updater or resume analytics.
        if (!bypassPauseResume) {
            NativeUpdater.run(false, false);

            if (gbHaveLocalyticsId) {
                mLocalyticsWrapper.resume();
            }
        }

        Storage.setState("app", "versions", Updater.getVersions().toString());

        // Poll until all web views are initialized
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webViewsInitialized()) {

                    // First ready state since onCreate: mark launched and take any deferred login
                    // under the same lock loginInternal uses. login is called outside the lock
                    // because it goes through doMethod.
                    if (!launched) {
                        boolean bLogin;
                        // under the same lock as loginInternal, so a login that arrives now is seen
                        synchronized (FPAPI.this) {
                            launched = true;
                            bLogin = pendingLogin;
                        }

                        if (bLogin) {
                            login();
                        }
                    } else if (!bypassPauseResume) {

                        // A normal later resume refreshes bootstrap metadata (throttled to once a
                        // minute), reattaches every existing layer and then calls FPResume() on
                        // the main thread.
                        updateMetaData();
                        Storage.setState("app", "versions", Updater.getVersions().toString());

                        // Reattach any existing web views
                        for (int i = 0; i < names.length; i++) {
                            FPWebView wv = gWebView[i];
                            if (wv != null) {
                                wv.reattach();
                            }
                        }

                        // Run FPResume() JS
                        FPAPI.get().getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                FPAPI.webViewEvalNoReturnValue(FPAPI.LOGIN, "FPResume()");
                            }
                        });

                    } else {
                        // A bypassed resume uses up the flag, so the next pause/resume pair runs
                        // normally.
                        bypassPauseResume = false;
                    }
                } else {
                    // Check again until the web views are initialized
                    workerHandler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    /**
     * Suspends updater, JavaScript and analytics unless bypassed. The worker thread is always
     * quit, which also drops a resume poll that hasn't finished.
     */
    public void onPause() {
        if (!bypassPauseResume) {
            NativeUpdater.run(false, true);
            webViewEvalNoReturnValue(FPAPI.LOGIN, "FPSuspend()");

            if (gbHaveLocalyticsId) {
                mLocalyticsWrapper.suspend();
            }
        }

        workerThread.quit();
    }

    /**
     * Unregisters lifecycle tracking and destroys every layer, leaving all static slots null. A
     * later restartWebViews has to rebuild them.
     */
    public void onDestroy() {
        if (fpActivityLifecycleCallbacks != null)
        {
            fpActivityLifecycleCallbacks.destroy();
            fpActivityLifecycleCallbacks = null;
        }

        for (int i = 0; i < gWebView.length; i++) {
            destroyWebView(i);
        }
    }

    /**
     * Returns true when the SDK consumed the back press. The check runs on the main thread and
     * blocks a calling background thread until it finishes.
     */
    public boolean onBackPressed() {
        return doMethod(new FingerprintMethod<Boolean>() {
            @Override
            public Boolean run() {
                return onBackPressedInternal();
            }
        });
    }

    // The topmost open layer gets the back button first; if it doesn't handle it
    // and the hub is open, the hub button press is simulated instead.
    public boolean onBackPressedInternal() {
        // Only the topmost open layer is asked, scanning from alert (3) down to multiplayer (0).
        // For example, with only the hub open its onBackButton() runs. If it answers "false" the
        // hub is still open, so hubButtonPressed() is sent and true is returned. With no layer
        // open, returnVal stays "false" and false is returned.
        boolean handled = true;
        String returnVal = "false";
        for (int i = FPAPI.LAYER_COUNT - 1; i >= 0; --i) {
            if (FPAPI.get().countAsOpen(i)) {
                returnVal = FPAPI.webViewEval(FPAPI.names[i], "onBackButton()");
                break;
            }
        }
        // a page that does not answer in time (null) is taken as "false"
        if (returnVal == null || returnVal.compareTo("false") == 0) {
            if (FPAPI.get().countAsOpen(2)) {
                FPAPI.webViewEvalNoReturnValue(FPAPI.HUB, "hubButtonPressed()");
            }
            else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Only the contact-pick request is handled. A null result intent, as when the picker is
     * cancelled, is logged and dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.INTENT_REQUEST_CONTACTS:
                if (data != null) {
                    handlePickedContact(data);
                } else {
                    FPAPI.fpLog('e', TAG, "Failed to pick contact");
                }
                break;

            default:
                FPAPI.fpLog('w', TAG, "Unrecognized request code");
                break;
        }
    }

    public void setDelegate(final FingerprintAPIDelegate apiDelegate) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                setDelegateInternal(apiDelegate);
                return null;
            }
        });
    }

    private void setDelegateInternal(final FingerprintAPIDelegate apiDelegate) {
        // Replaces any earlier bridge. Later delegate calls go only to the new delegate.
        apiDelegateBridge = new APIDelegateBridge(apiDelegate);
    }

    /**
     * Launch options are sent to the login layer before the login itself, and again on every call,
     * since launchOptions is never cleared.
     */
    public void login() {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                // if we have launch options, handle them
                if (launchOptions != null) {

                    // forward them to the login web view
                    FPAPI.webViewEvalNoReturnValue(FPAPI.LOGIN, "FPHandleUrl(" + JSONObject.quote(launchOptions) + ")");
                }
                loginInternal();
                return null;
            }
        });
    }

    /**
     * After launch, login lets the layers become visible and applies their requested visibility at
     * once. Before launch it only sets pendingLogin, which the resume poll acts on.
     */
    private synchronized void loginInternal() {
        if (this.launched) {
            mbCanBeVisible = true;
            refreshVisibility();
        } else {
            this.pendingLogin = true;
        }
    }

    // mode may be prefixed with a target web view name and a colon, e.g. "login:abcdef"
    public void openHub(final String mode, final JSONObject jsonObject) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                openHubInternal(mode, jsonObject);
                return null;
            }
        });
    }

    private void openHubInternal(String mode, JSONObject dataBag) {
        // The mode is inserted into a JavaScript string literal, and dataBag must be non-null
        // because its JSON text becomes the second argument. An unknown target name makes the
        // evaluation log and do nothing.
        String target = FPAPI.HUB;
        String newMode = mode;
        // With no colon the target stays the hub and openHub gets the whole mode.
        // "login:abcdef" sends openHub("abcdef", …) to the login layer, and "self:x" goes to the
        // calling layer.
        int r = mode.indexOf(":");
        if (r != -1) {
            target = mode.substring(0, r);
            newMode = mode.substring(r + 1);
        }
        String js = "openHub(\"" + newMode + "\", " + dataBag.toString() + ")";
        FPAPI.webViewEvalNoReturnValue(target, js);
    }

    public void showHubButton(final boolean bShow) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                showHubButtonInternal(bShow);
                return null;
            }
        });
    }

    private void showHubButtonInternal(boolean bShow) {
        // A stored state that was never set parses as false, so a first showHubButton(false) is
        // skipped and only true reaches JavaScript.
        String hubButtonState = Storage.getState("app", "bShowHubButton");
        boolean hubButtonShowing = Boolean.parseBoolean(hubButtonState);

        if (hubButtonShowing != bShow) {
            Storage.setState("app", "bShowHubButton", (bShow) ? "true" : "false");
            FPAPI.webViewEvalNoReturnValue(FPAPI.HUB, "showHubButton(" + bShow + ")");
        } else {
            // Not changing the state, so don't call into JS.
            FPAPI.fpLog('w', TAG, "Hub button is already in the requested state so not calling into JS");
        }
    }

    public void sendMessage(final String templateID, final JSONObject jsonObject, final boolean bInteractive) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                sendMessageInternal(templateID, jsonObject, bInteractive);
                return null;
            }
        });
    }

    private void sendMessageInternal(String templateID, JSONObject dataBag, boolean bInteractive) {
        // A null dataBag is concatenated as the literal null, so the login layer receives
        // sendMessage("id",null,false).
        String js = "sendMessage(\"" + templateID + "\"," + dataBag + "," + (bInteractive ? "true" : "false") + ")";
        FPAPI.webViewEvalNoReturnValue(FPAPI.LOGIN, js);
    }

    public void metric(final String metricID, final JSONObject jsonObject) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                metricInternal(metricID, jsonObject);
                return null;
            }
        });
    }

    /**
     * Metrics are dropped while suppressed during a non-blocking restart. Before the SDKs start
     * they are queued statically rather than lost.
     */
    private void metricInternal(String metricID, JSONObject dataBag) {
        if (!gbSuppressMetrics) {
            if (gbHaveLocalyticsId) {
                mLocalyticsWrapper.tagEvent(metricID, dataBag);
            } else {
                LocalyticsWrapper.queueEvent(LocalyticsWrapper.METRIC, metricID, dataBag);
            }
        }
    }

    public void metricScreen(final String screenID) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                metricScreenInternal(screenID);
                return null;
            }
        });
    }

    /**
     * Screen metrics follow the same rules as metricInternal and are queued with no data.
     */
    private void metricScreenInternal(String screenID) {
        if (!gbSuppressMetrics) {
            if (gbHaveLocalyticsId) {
                mLocalyticsWrapper.tagScreen(screenID);
            } else {
                LocalyticsWrapper.queueEvent(LocalyticsWrapper.METRIC_SCREEN, screenID, null);
            }
        }
    }

    public void reportProgress(final String progressID, final JSONObject jsonObject) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                reportProgressInternal(progressID, jsonObject);
                return null;
            }
        });
    }

    private void reportProgressInternal(String progressID, JSONObject dataBag) {
        // Sent without waiting for a result. A login layer that is missing or not ready means the
        // report is only logged at debug level.
        String js = "reportProgress(\"" + progressID + "\", " + dataBag + ")";
        FPAPI.webViewEvalNoReturnValue(FPAPI.LOGIN, js);
    }

    public static void setAvatarDescriptionCache(String avatarDescription) {
        // Seeds the cache that avatarDescription falls back on when the login layer cannot answer.
        Storage.setValue("avatarDescriptionCache", avatarDescription);
    }

    /**
     * Leaves an existing key untouched, even when its value is false or JSON null. Any exception
     * from put is ignored.
     */
    public static void addIfMissing(JSONObject o, String key, Object value) {
        try {
            if (!o.has(key)) {
                o.put(key, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the login layer first. A usable answer refreshes the cache. Otherwise the cached JSON
     * is used, with guest defaults added for every missing key. For example, a cache of
     * {"name":"Ann"} yields name Ann plus bGuest true, hair red, language en and the stored
     * partner.
     */
    public JSONObject avatarDescription() {
        JSONObject o = doMethod(new FingerprintMethod<JSONObject>() {
            @Override
            public JSONObject run() {
                return avatarDescriptionInternal();
            }
        });

        if (o == null) {
            String s = Storage.getValue("avatarDescriptionCache");

            try {
                // A missing or malformed cache throws here, leaves o null and falls through to an
                // empty object.
                o = new JSONObject(s);
            } catch (Exception ignored) {
            }

            if (o == null) {
                o = new JSONObject();
            }
            addIfMissing(o, "bGuest", true);
            addIfMissing(o, "name", "Guest");
            addIfMissing(o, "hair", "red");
            addIfMissing(o, "eyes", "black");
            addIfMissing(o, "id", "boy1");
            addIfMissing(o, "friends", new JSONArray());

            addIfMissing(o, "language", "en");

            String partner = Storage.getState("app", "partner");
            if (partner == null) {
                partner = "unknown";
            }
            addIfMissing(o, "partner", partner);

            addIfMissing(o, "bHasKidsOrFamily", false);
        } else {
            // Cache it so it can be used when the web view can't provide it
            Storage.setValue("avatarDescriptionCache", o.toString());
        }

        return o;
    }

    /**
     * A layer that is missing or not ready returns "", which fails to parse. The failure is logged
     * and null is returned, which sends avatarDescription to its cache.
     */
    private JSONObject avatarDescriptionInternal() {
        String returnString = FPAPI.webViewEval(FPAPI.LOGIN, "avatarDescription()");
        try {
            return new JSONObject(returnString);
        } catch (Exception e) {
            FPAPI.fpLog('e', TAG, "unable to parse avatar description string <" + returnString + ">:", e);
            return null;
        }
    }

    public void saveData(final String dataID, final JSONObject jsonObject) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                saveDataInternal(dataID, jsonObject);
                return null;
            }
        });
    }

    // - If no object is passed then client_ contents is removed from the package
    // - Replacing a package's contents results in the following:
    //   - client_version is the current time
    //   - bModified = true.
    // - deleting a package goes through here as well.
    // - The package is sent to the login web view without waiting for a result
    private void saveDataInternal(String dataID, Object data) {
        try {
            // The storage key comes from the login layer's FPGameDataGetKey. A failed lookup or
            // parse ends in the catch, and nothing is saved.
            String js = "FPGameDataGetKey(\"" + dataID + "\")";
            String key = FPAPI.webViewEval(FPAPI.LOGIN, js);  // key is for localstorage

            String state = Storage.getValue(key);
            JSONObject o = null;
            if (state != null) {
                o = new JSONObject(state);
            } else {
                o = new JSONObject();
            }

            if (data != null) {
                o.put("client_value", data);
                // Seconds, not milliseconds. For example, 1234567890123 ms becomes 1234567890,
                // which loadDataInternal compares with server_version.
                long now = (new Date().getTime()) / 1000;
                o.put("client_version", now);
            } else {
                o.remove("client_value");
            }
            // The package is considered modified because we don't take care to see that the data has been modified.
            o.put("bModified", true);

            saveDataCore(key, dataID, o, true);
        } catch (Exception e) {
            // Any failure is dropped silently, and the caller of saveData gets no signal.
            return;
        }
    }

    /**
     * Returns the resolved value, or null when nothing is stored or any step fails.
     */
    public JSONObject loadData(final String dataID) {
        return doMethod(new FingerprintMethod<JSONObject>() {
            @Override
            public JSONObject run() {
                return (JSONObject) loadDataInternal(dataID);
            }
        });
    }

    /**
     * A record holds client_value/client_version, server_value/server_version and bModified.
     * Server data wins only when its version is newer. When the local copy was also modified, the
     * delegate's onResolve chooses. The record is then saved, and sent back only if the result
     * differs from the server copy.
     */
    private Object loadDataInternal(String dataID) {
        try {
            String js = "FPGameDataGetKey(\"" + dataID + "\")";
            String key = FPAPI.webViewEval(FPAPI.LOGIN, js);

            String state = Storage.getValue(key);
            JSONObject o = null;
            if (state != null) {
                o = new JSONObject(state);
            } else {
                o = new JSONObject();
            }

            // Missing fields read as 0, so a fresh record has equal versions, skips resolution and
            // returns the absent client_value as null.
            long client_version = o.optInt("client_version");
            Object client_value = o.opt("client_value");
            long server_version = o.optInt("server_version");
            Object server_value = o.opt("server_value");
            boolean bModified = o.optBoolean("bModified");

            // Resolves the client data against what is cached from the server.
            Object resolved = client_value;
            // Example: client 100, server 120, bModified false gives the server value. Its text
            // equals the server text, so bModified becomes false and the record is stored without
            // being sent. If the delegate returns its own merge, the texts differ, bModified stays
            // true and the record goes to the login layer.
            if (server_version > client_version) {

                resolved = server_value;
                if (bModified) {
                    // Ask the game if it can resolve a conflict between local mods, and a more
                    // recent server based payload
                    resolved = apiDelegateBridge.onResolve(dataID, (JSONObject) server_value, (JSONObject) client_value);
                }

                // A null server_value throws here, and a game answer to onResolve that is null or
                // not a JSON object throws there. The call then returns null with nothing saved.
                String server_value_str = server_value.toString();
                String resolved_value_str = resolved.toString();
                bModified = (server_value_str.compareTo(resolved_value_str) != 0);
                o.put("client_version", server_version);
                o.put("client_value", resolved);
                o.put("bModified", bModified);

                saveDataCore(key, dataID, o, bModified);
            }

            return resolved;
        } catch (Exception e) {
            return null;
        }
    }

    public void deleteData(final String dataID) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                deleteDataInternal(dataID);
                return null;
            }
        });
    }

    private void deleteDataInternal(String dataID) {
        // Delete goes back through the public saveData with null. That removes client_value, marks
        // the record modified and sends it.
        saveData(dataID, null);
    }

    public int upload(final String fileSuffix, final byte[] byteArray) {
        return doMethod(new FingerprintMethod<Integer>() {
            @Override
            public Integer run() {
                return uploadInternal(fileSuffix, byteArray);
            }
        });
    }

    /**
     * Returns whatever UploadData.upload returns. The bridge is passed along, presumably so
     * results reach the delegate.
     */
    private int uploadInternal(String fileSuffix, byte[] byteArray) {
        String deviceID = DeviceId.get(mActivity);
        return UploadData.upload(byteArray, deviceID, fileSuffix, apiDelegateBridge);
    }

    public void sendMove(final JSONObject jsonObject) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                sendMoveInternal(jsonObject);
                return null;
            }
        });
    }

    private void sendMoveInternal(JSONObject move) {

        // Passed to the multiplayer layer as a JSON literal, without waiting for a result.
        String s = "sendMove(" + move.toString() + ")";
        FPAPI.webViewEvalNoReturnValue(FPAPI.MULTIPLAYER, s);
    }

    public void parentGate(final JSONObject jsonObject) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                parentGateInternal(jsonObject);
                return null;
            }
        });
    }

    private void parentGateInternal(JSONObject details) {
        // The gate request goes to the hub layer, which runs DoNativeParentGate with these
        // details.
        String s = "DoNativeParentGate(" + details.toString() + ")";
        FPAPI.webViewEvalNoReturnValue(FPAPI.HUB, s);
    }

    // Does nothing beyond a round trip through the UI thread.
    public void setResolveResult(final String result) {
        doMethod(new FingerprintMethod<Void>() {
            @Override
            public Void run() {
                return null;
            }
        });
    }

    /**
     * A unit of work that doMethod runs on the main thread, with its result handed back to the
     * caller.
     */
    protected interface FingerprintMethod<T> {
        public T run();
    }

    /**
     * Carries the result across threads. mResult is written before countDown, so the waiter
     * released by the latch reads the finished value.
     */
    protected static class FingerprintMethodRunnable<T> implements Runnable {
        CountDownLatch mLatch;
        FingerprintMethod<T> mMethod;
        T mResult;

        FingerprintMethodRunnable(CountDownLatch latch, FingerprintMethod<T> method) {
            mLatch = latch;
            mMethod = method;
        }

        @Override
        public void run() {
            mResult = mMethod.run();
            mLatch.countDown();
        }
    }

    /**
     * The main thread runs the work directly. Any other thread posts it to the main looper through
     * the handler made in onCreate and blocks until it completes, so a call from a background
     * thread cannot return while the main thread is busy.
     */
    protected static <T> T doMethod(FingerprintMethod<T> method) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // If we're currently on the UI thread, just do the work now
            return method.run();
        } else {
            // If we're on another thread, post the work to the UI thread, and wait for the work to complete
            FPCountDownLatch latch = new FPCountDownLatch("FPAPI.doMethod", 1);
            Handler uiHandler = FPAPI.get().getUIHandler();
            FingerprintMethodRunnable<T> runnable = new FingerprintMethodRunnable<T>(latch, method);
            uiHandler.post(runnable);
            latch.awaitWithWarnings();
            return runnable.mResult;
        }
    }

    /**
     * Shorthand for logging without an attached exception.
     */
    public static void fpLog(char charPriority, String callerTag, String logString) {
        fpLog(charPriority, callerTag, logString, null);
    }

    public static void fpLog(char charPriority, String callerTag, String logString, Throwable exception) {
        final String logTag = PLATFORM_TAG + ':' + callerTag;
        // Priority is case-insensitive, so 'E' logs as error. Any letter other than d, e, i, v or
        // w is ignored. Debug and verbose logs appear only when Config.DEBUG_LOGGING is set.
        charPriority = Character.toLowerCase(charPriority);
        switch (charPriority) {
            case 'd':
                if (Config.DEBUG_LOGGING) {
                    if (exception == null) {
                        Log.d(logTag, logString);
                    } else {
                        Log.d(logTag, logString, exception);
                    }
                }
                break;
            case 'e':
                if (exception == null) {
                    Log.e(logTag, logString);
                } else {
                    Log.e(logTag, logString, exception);
                }
                break;
            case 'i':
                if (exception == null) {
                    Log.i(logTag, logString);
                } else {
                    Log.i(logTag, logString, exception);
                }
                break;
            case 'v':
                if (Config.DEBUG_LOGGING) {
                    if (exception == null) {
                        Log.v(logTag, logString);
                    } else {
                        Log.v(logTag, logString, exception);
                    }
                }
                break;
            case 'w':
                if (exception == null) {
                    Log.w(logTag, logString);
                } else {
                    Log.w(logTag, logString, exception);
                }
                break;
        }
    }

    // Options are read as strings; "1" and "true" (any case) count as true.
    private boolean setBooleanOption(JSONObject fpOptions, String name) {
        boolean bOption = false;
        // A missing option gives "" and so false. A JSON boolean true becomes "true" through
        // optString, "TRUE" lowers to true, and "yes" counts as false.
        String raw = fpOptions.optString(name, "");
        String value = raw.toLowerCase();
        bOption = value.equals("1") || value.equals("true");
        FPAPI.fpLog('i', TAG, "setBooleanOption " + name + ": " + bOption + " (raw: " + value + ")");
        Storage.setState("app", name, (bOption ? "true" : "false"));
        return bOption;
    }

    protected Handler getDelegateHandler() {
        // Decided once, on the first call. It relies on onCreate having stored
        // bDelegateWorkerThread, since a null state would throw here.
        if (useUIThreadDelegate == null) {
            if (Storage.getState("app", "bDelegateWorkerThread").equals("true")) {
                useUIThreadDelegate = false;
                FPAPI.fpLog('d', TAG, "using worker thread for delegate calls");
            } else {
                useUIThreadDelegate = true;
            }
        }
        if (useUIThreadDelegate) {
            return uiHandler;
        }

        // Returns the handler made by the latest onResume. It is null before the first resume and
        // refers to a quit looper after onPause.
        return workerHandler;
    }

    /**
     * Slot of the layer whose JavaScript is calling into native code right now, or -1 when the
     * call started natively.
     */
    private static int getCurrentWebViewIndex() {
        FPWebView webView = FPWebView.gCurrentNativeCallWebView;
        if (webView != null) {
            return webView.getIndex();
        }
        return -1;
    }

    /**
     * Returns "" when no layer is calling. That empty name is also what webViewEvalCore puts into
     * gCaller.
     */
    private static String getCurrentWebViewName() {
        FPWebView webView = FPWebView.gCurrentNativeCallWebView;
        if (webView != null) {
            return names[webView.getIndex()];
        }
        return "";
    }

    /**
     * "self" resolves to the calling layer, which can be null. Unknown names give null, which
     * callers treat as a missing layer.
     */
    private static FPWebView getWebViewByName(String name) {
        // Convert value that might be "self" to value that's guaranteed to be a webview
        if (name.equals("self")) {
            return FPWebView.gCurrentNativeCallWebView;
        }

        for (int i = 0; i < LAYER_COUNT; ++i) {
            if (name.equals(names[i])) {
                return gWebView[i];
            }
        }

        return null;
    }

    // is every webview ready?
    //
    private static boolean webViewsInitialized() {
        // False as soon as any slot is empty. Otherwise every layer has to report initialized.
        boolean webViewsInitialized = true;
        for (int i = 0; i < LAYER_COUNT; i++) {
            FPWebView fpWebView = gWebView[i];
            if (fpWebView == null) {
                webViewsInitialized = false;
                break;
            } else {
                webViewsInitialized = webViewsInitialized && fpWebView.isInitialized();
            }
        }
        return webViewsInitialized;
    }

    // called by a web view once it has finished initializing.
    //
    public static void webViewReady() {
        // Marks the calling layer as ready. Only the last layer to finish clears the start screen
        // and the metric suppression, then restores the hub button, sending "false" when no state
        // was ever stored.
        FPWebView.gCurrentNativeCallWebView.setInitialized();
        if (webViewsInitialized()) {
            SendingScreen.setStartingWebViews(false);
            gbSuppressMetrics = false;

            // Restore the hub button state to whatever it was in the current session.
            String hubButtonState = Storage.getState("app", "bShowHubButton");
            if (hubButtonState == null ) {
                hubButtonState = "false";
            }
            FPAPI.webViewEvalNoReturnValue(FPAPI.HUB, "showHubButton(" + hubButtonState + ")");
        }
    }

    public static Boolean webViewIsReady(String name) {
        // Unknown names and empty slots count as not ready.
        FPWebView webView = getWebViewByName(name);
        if (webView != null) {
            return webView.isInitialized();
        }

        return false;
    }

    /**
     * Plain name lookup that does not resolve "self". Returns -1 for any name not in names.
     */
    public static int webIndexFromName(String name) {
        int n = -1;
        for (int i = 0; i < LAYER_COUNT; i++) {
            if (names[i].equals(name)) {
                n = i;
                break;
            }
        }
        return n;
    }

    /**
     * Records the requested visibility and re-applies visibility for all layers, even when the
     * name is unknown. The registered listener gets the resolved name, so "self" called from the
     * hub is reported as onShowNotification("hub", true).
     */
    public static void webViewShow(String name, Boolean bShow) {
        if (name.equals("self")) {
            name = getCurrentWebViewName();
        }

        int n = webIndexFromName(name);
        if (n != -1) {
            gbWebViewVisible[n] = bShow;
        }
        FPAPI.get().refreshVisibility();

        // Notify the web view that registered for show notifications, if any
        if (gShowNotificationTarget != -1) {
            FPWebView targetWebView = gWebView[gShowNotificationTarget];
            String js = "onShowNotification(\"" + name + "\", " + bShow + ")";
            targetWebView.evalNoReturnValue(js);
        }
    }

    public boolean canBeVisible() {
        // Becomes true only through loginInternal after launch. Nothing in this class sets it back
        // to false.
        return mbCanBeVisible;
    }

    // Though a Webview may not be active layer, it's possible that it will still be
    // shown e.g. with the hub rendered as a partial screen overlaying the active layer.
    // Rather than try and compare the shown rect with the screen dimensions, the
    // criteria here will just be "are ¼ of both the width and the height at least
    // partially on screen?"
    //
    private boolean countAsOpen(int webViewIndex) {
        boolean isOpen = false;
        if (gWebView[webViewIndex] != null) {
            int visibility = gWebView[webViewIndex].getVisibility();
            isOpen = visibility == View.VISIBLE;
            // Non-hub layers count as open whenever they are VISIBLE, and only the hub gets the
            // quarter test. Example: frame (-300,0,100,800) is 400 wide with a quarter of 100, and
            // right edge 100 > 100 fails, so the hub is closed even though it is visible.
            if (isOpen && (names[webViewIndex].compareTo(HUB) == 0)) {
                Rect r = gSetFrame[webViewIndex];
                boolean xOnScreen = false;
                boolean yOnScreen = false;
                int viewWidth = (r.right - r.left);
                int xOnScreenAmount = 0 + r.right;
                if (xOnScreenAmount > (viewWidth / 4)) {
                    xOnScreen = true;
                }
                int viewHeight = (r.bottom - r.top);
                int yOnScreenAmount = gWebView[webViewIndex].getBottom() - r.top;
                if (yOnScreenAmount > (viewHeight / 4)) {
                    yOnScreen = true;
                }
                isOpen = xOnScreen && yOnScreen;
            }
        }
        return isOpen;
    }

    public void refreshVisibility() {
        // Shows or hides every existing layer. Shown layers are brought to front in slot order, so
        // a higher slot ends up on top, alert over hub. openPost counts layers afterwards to
        // detect the transition.
        int openPost = 0;
        for (int i = 0; i < LAYER_COUNT; i++) {
            if (gWebView[i] != null) {
                if (mbCanBeVisible && gbWebViewVisible[i]) {
                    gWebView[i].show(true);
                    gWebView[i].bringToFront();
                } else {
                    gWebView[i].show(false);
                }

                if (countAsOpen(i)) {
                    ++openPost;
                }
            }
        }

        // Going from nothing open to something open fires onUIOpen. Going from open to nothing
        // fires onUIComplete with the pending mode, or "" when none was set, and then clears that
        // mode.
        if ((gVisibleCount == 0) && (openPost > 0)) {

            FPAPI.get().apiDelegateBridge.onUIOpen();
        }

        //Test to see if we were visible prior to, and now not visible.
        else if (openPost == 0 && (gVisibleCount > 0)) {

            String mode = gNextUICompleteMode;

            if (mode == null) {
                mode = "";
            }

            apiDelegateBridge.onUIComplete(mode);

            gNextUICompleteMode = null;
        }
        gVisibleCount = openPost;

        SendingScreen.refreshVisibility();
    }

    static void setNextUICompleteMode(String mode) {
        // Stores the mode refreshVisibility hands to the next onUIComplete. A later call before
        // everything closes overwrites it.
        gNextUICompleteMode = mode;
    }

    // Registers the web view currently calling into native code for show notifications.
    static void webViewRegisterForShowNotifications() {
        gShowNotificationTarget = getCurrentWebViewIndex();
    }

    /**
     * Reports the requested flag, not whether the layer is actually shown. Before login, for
     * example, it can return true for a hidden layer.
     */
    public static Boolean webViewIsVisible(String name) {
        if (name.equals("self")) {
            name = getCurrentWebViewName();
        }

        int n = webIndexFromName(name);
        if (n != -1) {
            return gbWebViewVisible[n];
        } else {
            return false;
        }
    }

    public static String webViewEval(String name, String js) {
        // Synchronous evaluation. Returns "" when the target is missing or not ready, otherwise
        // whatever the web view's eval returns.
        return webViewEvalCore(name, js, true);
    }

    public static void webViewEvalNoReturnValue(String name, String js) {
        // Fire-and-forget variant. Failures are only logged at debug level.
        webViewEvalCore(name, js, false);
    }

    /**
     * Wraps the script so the target can see which layer called. For example, hub evaluating
     * "foo()" in login runs (function(){ gCaller = "hub"; return (foo()); })(). The async branch
     * always returns null, and a missing or uninitialized target returns "".
     */
    public static String webViewEvalCore(String name, String js, boolean isSync) {
        String caller = getCurrentWebViewName();

        FPWebView webView = getWebViewByName(name);
        if (webView == null) {
            FPAPI.fpLog('d', TAG, "FAILURE: calling eval on a web view that is null, target = " + name + ", js = " + js);
            return "";
        }
        else if (!webView.isInitialized()) {
            FPAPI.fpLog('d', TAG, "FAILURE: calling eval on a web view that isn't ready, target = " + name + ", js = " + js);
            return "";
        }

        // Set the caller before running the script
        String jsWrapper = "(function(){ gCaller = \"" + caller + "\"; return (" + js + "); })()";

        String result = null;
        if (isSync) {
            result = webView.eval(jsWrapper);
        } else {
            webView.evalNoReturnValue(jsWrapper);
        }
        return result;
    }

    public static void webViewSetFrame(String name, Integer x, Integer y, Integer w, Integer h, Boolean bAnimate) {

        FPAPI.fpLog('i', TAG, "webViewSetFrame called: " + name + ", " + x + ", " + y + ", " + w + ", " + h + ", " + bAnimate);

        FPWebView webView = FPAPI.getWebViewByName(name);

        // animate the new frame
        bAnimate = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            bAnimate = false;
        }

        if (bAnimate) {
            webView.requestAnimateFrame(new FPWebView.FrameAnimation(x, y, w, h));
        }
        else {
            // Stored for countAsOpen's hub test, then applied as top-gravity margins. Example:
            // display 1080 wide, x 100, w 500 gives a right margin of 480. Height comes only from
            // the layout params, because the bottom margin is 0.
            Rect r = new Rect(x, y, x + w, y + h);
            FPAPI.gSetFrame[webView.getIndex()] = r;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
            int displayWidth = FPAPI.get().getActivity().getResources().getDisplayMetrics().widthPixels;
            int rightMargin = displayWidth - (w + x);

            lp.gravity = Gravity.TOP;
            lp.setMargins(x, y, rightMargin, 0);
            webView.setLayoutParams(lp);
            webView.onShifted();    // Notifies web view that something has changed
            FPAPI.get().refreshVisibility();
        }
    }

    // Javascript bridge to native host (i.e. java)
    //
    public static void callAPIDelegate(String method, JSONArray arguments) {
        try {
            int colon = method.indexOf(":");
            if (colon != -1) {
                method = method.substring(0, colon);
            }
            int count = arguments.length();
            Class[] types = new Class[count];
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                Object o = arguments.opt(i);
                types[i] = o.getClass();
                args[i] = o;
            }
            Method m = FPAPI.get().apiDelegateBridge.getClass().getDeclaredMethod(method, types);
            m.invoke(FPAPI.get().apiDelegateBridge, args);
        } catch (Exception e) {
            // Lookup and invocation failures, including a null bridge, are only logged at debug
            // level, and the JavaScript side gets no answer.
            FPAPI.fpLog('d', TAG, "nativeDispatch exception: " + e.toString());
        }
    }

    /**
     * Detaches the view, lets it release its resources and clears the slot, so later name lookups
     * see it as missing. An empty slot only logs a warning.
     */
    protected void destroyWebView(int index) {

        // If the web view instance is null...
        if (gWebView[index] == null) {
            FPAPI.fpLog('w', TAG, "In destroyWebView(), specified web view instance is null");
            return;
        }

        // Remove the web view from the view hierarchy
        ViewGroup parent = (ViewGroup) gWebView[index].getParent();
        if (parent != null) {
            parent.removeView(gWebView[index]);
        } else {
            FPAPI.fpLog('w', TAG, "unable to remove specified web view from view tree as it has no parent");
        }

        // Let the web view release all of its resources
        gWebView[index].destroy();

        // Set the web view instance reference to null so that any further methods
        // called on this web view instance will fail
        gWebView[index] = null;
    }

    public void stopWebViews(boolean bKeepLoginLayer) {
        // A full stop also clears the stored "updates" state. Keeping the login layer skips slot 1
        // and leaves its visibility flag unchanged.
        if (!bKeepLoginLayer) {
            Storage.clearState("app", "updates");
        }

        for (int i = 0; i < LAYER_COUNT; i++) {
            if (!bKeepLoginLayer || (i != 1)) {
                destroyWebView(i);
                gbWebViewVisible[i] = false;
            }
        }

        SendingScreen.reset();
        refreshVisibility();
    }

    @SuppressWarnings("deprecation")
    public void restartWebViews(boolean bBlock, boolean bNewUnique) {

        FPAPI.fpLog('d', TAG, "restarting web views");
        stopWebViews(false);

        Updater.deleteIfOlder();

        if (bBlock) {
            SendingScreen.setStartingWebViews(true);
        } else {
            gbSuppressMetrics = true;
        }

        ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();

        boolean bClearCache = false;
        // A new timestamp is picked on the first restart or when bNewUnique is set. Only then is
        // the shared web cache cleared, once, through the first layer.
        if ((now == -1) || bNewUnique) {
            // Generating a new url forces cache to be missed
            now = System.currentTimeMillis() / 1000;
            bClearCache = true;
        }

        for (int i = 0; i < FPAPI.names.length; i++) {
            // The usual URL per layer is, for example, root + "/hub/index__NAME__login.html". A
            // development root uses index_android.html?index=login&unique=<now>, and magic URLs
            // get "_fp_UNIQUE_<now>" appended.
            String hubIndex = Config.GetAssetsRoot() + "/hub/index__NAME__" + FPAPI.names[i] + ".html";

            if (Config.GetAssetsRoot().contains(Config.DEV_IP)) {
                hubIndex = Config.GetAssetsRoot() + "/hub/index_android.html?index=" + FPAPI.names[i] + "&unique=" + FPAPI.now;
            }

            // Append a unique suffix to magic URLs
            if (hubIndex.startsWith(Constants.MAGIC_URL)) {
                hubIndex = hubIndex + "_fp_UNIQUE_" + FPAPI.now;
            }

            FPWebView newWebView = new FPWebView(mActivity);
            newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            if ((i == 0) && bClearCache) {
                // clear cache on first webview
                newWebView.clearCache(true);
            }
            gWebView[i] = newWebView;
            // Taken from the new view's bounds before it is added to the window. It stays in place
            // until webViewSetFrame stores a real frame.
            gSetFrame[i] = new Rect(newWebView.getLeft(), newWebView.getTop(), newWebView.getRight(), newWebView.getBottom());

            newWebView.init(mActivity, i, hubIndex);

            parent.addView(newWebView);
            newWebView.show(false);
        }

        Storage.setState("app", "versions", Updater.getVersions().toString());
    }

    private void saveMetaData(JSONObject data, String name) {
        // Writes the value only when the key exists in the reply, so an absent field leaves the
        // stored value untouched.
        String value = data.optString(name);
        if (data.has(name)) {
            Storage.setState("app", name, value);
        }
    }

    @Override
    public void onFPRequestComplete(boolean bSuccess, String result) {
        if (bSuccess) {
            try {
                JSONObject data = new JSONObject(result);

                if (data.length() == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // No data was returned so it's invalid
                            ValidateGame.bootstrapError();
                        }
                    });
                }

                saveMetaData(data, "appId");
                saveMetaData(data, "localytics");
                startSDKs();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void updateMetaData() {
        // Throttled by wall-clock seconds. Example: last check 1000, now 1030, so 30 < 60 and the
        // call is skipped; at 1060 a request is sent. The reply arrives later through
        // onFPRequestComplete.
        long now = System.currentTimeMillis() / 1000;
        double elapsed = now - mLastMetaDataCheck;
        if (elapsed < 60.f) {
            return; // only ask once a minute
        }
        mLastMetaDataCheck = now;

        String androidPackage = mActivity.getApplication().getPackageName();

        JSONObject data = new JSONObject();
        try {
            data.put("command", "bootstrap");
            data.put("androidPackage", androidPackage);
        } catch (Exception e) {
        }

        FPRequest.requestAsynchronous("Catalog", data, this);
    }

    private void startSDKs() {
        // Starts only when appId and both analytics keys are stored. A stored empty analytics key
        // still counts as present, so the start is marked done without analytics and no further
        // bootstrap is requested.
        if (mbDidStartSDKs) {
            return;
        }

        final String appId = Storage.getState("app", "appId");
        String localyticsIdApp = Storage.getState("app", "localytics");
        String localyticsIdNetwork = Config.LOCALYTICS_PLATFORM_APPKEY;
        if ((appId == null) ||
                (localyticsIdApp == null) || (localyticsIdNetwork == null)) {
            // we need to retrieve the appId and localytics id from server
            updateMetaData();
            return;
        }

        mbDidStartSDKs = true;

        // Validation is posted to the main thread because startSDKs can run from the request
        // callback's thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                ValidateGame.validateAppId(appId);
            }
        });

        // Start up localytics, if we have an id
        if (localyticsIdApp.length() > 0 && localyticsIdNetwork.length() > 0) {
            gbHaveLocalyticsId = true;
            mLocalyticsWrapper = new LocalyticsWrapper(localyticsIdApp, localyticsIdNetwork, appId);
            mLocalyticsWrapper.onCreate();
        }
    }

   protected void pickContact() {
      // The flag is set before leaving, so the pause and resume around the picker skip their usual
      // work. It is reset here only if launching fails. Otherwise the resume poll's bypass branch
      // clears it. The pick intent and request code reach the shim activity through its static
      // fields.
      bypassPauseResume = true;
       Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
       try {
           FPShimActivity.pickContactIntent = pickContactIntent;
           FPShimActivity.REQUEST_TYPE = Constants.INTENT_REQUEST_CONTACTS;
           Intent shimActivity = new Intent(FPAPI.get().getActivity(), FPShimActivity.class);
           FPAPI.get().getActivity().startActivity(shimActivity);
       } catch (ActivityNotFoundException e) {
           FPAPI.fpLog('e', TAG, "Unable to open contacts picker: " + e.getMessage());
           bypassPauseResume = false;
       }
   }

    /**
     * Reads the display name and email from the first row of the picked contact and passes both on
     * to Helper.handlePickedFriend.
     */
    private void handlePickedContact(Intent contact) {
        Uri contactUri = contact.getData();

        // We only need the display name and email address columns
        String[] projection = {Email.DISPLAY_NAME, Email.DATA};

        Cursor cursor = mActivity.getContentResolver().query(contactUri, projection, null, null, null);

        // Move the cursor to the first row of the information, and then get the data for the column
        cursor.moveToFirst();
        String displayName = cursor.getString(cursor.getColumnIndex(Email.DISPLAY_NAME));
        String emailAddress = cursor.getString(cursor.getColumnIndex(Email.DATA));
        cursor.close();

        Helper.handlePickedFriend(displayName, emailAddress);
    }

    public Handler getUIHandler() {
        return uiHandler;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public APIDelegateBridge getAPIDelegate() {
        return apiDelegateBridge;
    }

    public JSONObject getFPOptions() {
        return mFPOptions;
    }

    public void saveDataCore(String key, String dataID, JSONObject o, boolean bSend) {
        // Stores pretty-printed JSON with an indent of 4. When bSend is set, the compact JSON goes
        // to the login layer's FPGameDataSend without waiting. A failure drops both steps
        // silently.
        try {
            String newState = o.toString(4);

            Storage.setValue(key, newState);
            if (bSend) {
                String oStr = o.toString();
                String js = "FPGameDataSend(\"" + dataID + "\", " + oStr + ")";
                FPAPI.webViewEvalNoReturnValue(FPAPI.LOGIN, js);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Updates only the server half of a record: the value under key, or its removal when absent,
     * plus the version, which defaults to 0. For example, key "k" with {"k":{...},"version":7}
     * stores server_value and server_version 7, and the next loadData compares that with
     * client_version.
     */
    public void saveServerData(String key, JSONObject p) {
        try {
            Object data = p.opt(key);
            long version = p.optInt("version", 0);

            String state = Storage.getValue(key);
            JSONObject o = null;
            if (state != null) {
                o = new JSONObject(state);
            } else {
                o = new JSONObject();
            }

            // Set value/version from server into record in local storage
            if (data != null) {
                o.put("server_value", data);
            } else {
                o.remove("server_value");
            }
            o.put("server_version", version);

            String newState = o.toString(4);

            Storage.setValue(key, newState);
        } catch (Exception ignored) {
        }
    }

    public void showAlert(String message) {
        // Non-cancelable dialog whose only button dismisses it. It needs a live activity, and
        // onCreate calls it during server validation.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
