/*
 * CountDownLatch that also carries the outcome of the operation it waits for: the task, a reason,
 * a result flag, a message and a byte payload. Setters return this, so a completer can chain
 * setResult(true).setReasonForCountDown(SUCCESS) before counting down. A waiter can read the
 * fields after await returns; until a setter runs, result is false and the reason is
 * LATCH_INITIALIZED.
 */
package com.lanlalor.btmanager;

import java.util.concurrent.CountDownLatch;

public class DriverCountDownLatch extends CountDownLatch {

    private String msg;

    private Task task;

    private LatchReason reasonForCountDown;

    private boolean result;

    private byte[] byteArray;

    /**
     * i is the count passed to CountDownLatch; t records which operation this latch waits for.
     */
    DriverCountDownLatch(int i, Task t) {
        super(i);
        result = false;
        reasonForCountDown = LatchReason.LATCH_INITIALIZED;
        task = t;
    }

    /**
     * Stores a copy, so later changes to the caller's array don't reach the latch; null leaves any
     * earlier array unchanged.
     */
    DriverCountDownLatch setByteArray(byte b[]) {
        if (b != null) {
            byteArray = new byte[b.length];
            System.arraycopy(b, 0, byteArray, 0, b.length);
        }
        return this;
    }

    byte[] getByteArray() {
        return byteArray;
    }

    Task getCountDownTask() {
        return task;
    }

    String getMsg() {
        return msg;
    }

    LatchReason getReasonForCountDown() {
        return reasonForCountDown;
    }

    boolean getResult() {
        return result;
    }

    DriverCountDownLatch setMsg(String s) {
        msg = s;
        return this;
    }

    DriverCountDownLatch setReasonForCountDown(LatchReason r) {
        reasonForCountDown = r;
        return this;
    }

    DriverCountDownLatch setResult(boolean r) {
        result = r;
        return this;
    }

    public enum LatchReason {
        LATCH_INITIALIZED,
        LATCH_EXTERNALLY_TERMINATED,
        SUCCESS,
        DONE,
        TRY_AGAIN,
        FAILED,
        PAIRING_FAILED,
        WAIT_TIMEDOUT,
        SENSOR_NEEDS_PAIRING,
        READ_FAILURE,
        WRITE_FAILURE,
        READ_DESCRIPTOR_FAILURE,
        WRITE_DESCRIPTOR_FAILURE,
        SERVICE_DISCOVERY_FAILURE,
        SENSOR_DISCONNECTED,
        RACP_UNSUPPORTED,
        RACP_EMPTY,
        RACP_FAILURE,
        SHUTDOWN,

    }

    public enum Task {
        SERVICE_DISCOVERY,
        CHARACTERISTIC_READ,
        CHARACTERISTIC_WRITE,
        DESCRIPTOR_READ,
        DESCRIPTOR_WRITE,
        PAIRING,
        RACP_TRANSFER,
        RACP_DELETE,
        GENERIC,

    }
}
