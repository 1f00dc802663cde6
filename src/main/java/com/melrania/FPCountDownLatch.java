/*
 * A named CountDownLatch whose awaitWithWarnings waits at most 1500 ms and logs an error when the
 * wait took over 500 ms. Callers count down as with any latch. A wait that runs out returns
 * without telling the caller that the count has not reached zero.
 */
package com.melrania;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FPCountDownLatch extends CountDownLatch {
    private static final String TAG = "FPCountDownLatch";

    public FPCountDownLatch(String name, int maxCount) {
        super(maxCount);
        mName=name;
    }

    private String mName;
    final long kLongerThanExpected = 500;    // ms after which a warning is logged
    final long kWayTooLong = 2000;
    final long kWait=1500;

    public void awaitWithWarnings() {

        long startTime = System.currentTimeMillis();

        try {
            super.await(kWait,TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            FPAPI.fpLog('d', TAG, "FPCountDownLatch Interrupted: " + mName);
            e.printStackTrace();
        }

        long runTime = System.currentTimeMillis() - startTime;

        // A 700 ms wait is logged, and so is a full 1500 ms timeout; a 300 ms wait is not.
        if (runTime > kLongerThanExpected) {

            FPAPI.fpLog('e', TAG, "FPCountDownLatch <"+ mName + "> took <" + runTime + "> milliseconds to finish.  This is slower than expected.");
        }
    }
}
