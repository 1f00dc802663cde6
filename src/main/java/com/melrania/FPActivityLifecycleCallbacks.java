/*
 * Tracks one game activity and forwards its pause and stop events to FPAPI. The constructor
 * registers this object with the application, and destroy() unregisters it; callbacks keep
 * arriving until destroy() is called. The field initializers read FPAPI.get().getActivity() before
 * the constructor body runs, so FPAPI must already hold an activity. The class name and identity
 * hash of that activity are taken at construction. onActivityCreated moves the hash to any new
 * activity with the same class name, so pause and stop events from a recreated game activity still
 * reach FPAPI.
 */
package com.melrania;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class FPActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public FPActivityLifecycleCallbacks() {
        // register for activity life-cycle events

        FPAPI.get().getActivity().getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void destroy() {
        // unregister for activity life-cycle events

        FPAPI.get().getActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Paused and stopped events are forwarded only for the activity whose hashCode equals this
     * value. Events from any other activity are only logged.
     */
    private int mGameActivityHashCode = FPAPI.get().getActivity().hashCode();
    private String mGameActivityName = FPAPI.get().getActivity().getLocalClassName();
    private boolean mGameActivityOnDestroyWasCalled;

    private static final String TAG = "FPActivityLifecycleCallbacks";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityCreated() for Activity " + activity.getLocalClassName());

        String newGameActivityName = activity.getLocalClassName();
        // Matching by class name lets a new instance of the game's activity class take over
        // tracking. Activities of other classes leave the old hash in place.
        if (mGameActivityName.equals(newGameActivityName)) {
            mGameActivityHashCode = activity.hashCode();
        }
        // Reset on every created activity, whatever its class.
        mGameActivityOnDestroyWasCalled = false;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityDestroyed() for Activity " + activity.getLocalClassName());

        mGameActivityOnDestroyWasCalled = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityPaused() for Activity " + activity.getLocalClassName());
        // The hash comparison singles out the game activity among all activities of the
        // application.
        if (activity.hashCode() == mGameActivityHashCode) {
            FPAPI.get().activityWasPaused();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityResumed for Activity " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStarted for Activity " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStopped for Activity " + activity.getLocalClassName());
        if (activity.hashCode() == mGameActivityHashCode) {
            FPAPI.get().activityWasStopped();
        }
    }
}
