package com.lanlalor.btmanager;

import java.util.concurrent.CountDownLatch;

/**
 * Extends CountDownLatch to include a reason why the latch was released. Once the CDL has been
 * waited on and while execution is still inside the execution block, the reason for the countdown
 * is the reason inside this CDL
 */
class ScannerCountDownLatch extends CountDownLatch {
    /**
     * Set the reason and pause time before calling countDown. CountDownLatch makes writes made
     * before countDown visible to a thread returning from await.
     */
    private Reason reasonForCountDown = Reason.LATCH_OK;
    private int pauseTime = 0;

    /**
     * Why the latch was counted down. Defaults to LATCH_OK.
     */
    enum Reason {
        LATCH_OK,
        SCAN_RESUMED,
        SCAN_PAUSED,
        SCAN_TERMINATED
    }

    ScannerCountDownLatch(int count) {
        super(count);
    }
    Reason getReasonForCountDown() { return reasonForCountDown;}
    int getPauseTime() { return pauseTime; }
    /**
     * Setters return this so they can be chained, e.g.
     * setReasonForCountDown(Reason.SCAN_PAUSED).setPauseTime(n).
     */
    ScannerCountDownLatch setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
        return this;
    }
    ScannerCountDownLatch setReasonForCountDown(Reason reason) {
        this.reasonForCountDown = reason;
        return this;
    }
} // end of class ScannerCountDownLatch
