package com.lanlalor.btmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The BtScanner runs repeated scans of the Bluetooth Environment.
 * It both sends out Bluetooth discover messages to find any
 * connectable devices and sweeps the physical layer using
 * the Bluetooth Low Energy scanner, setting up it up handling
 * for Bluetooth Low Energy advertisements.
 * <p>
 * The scanner uses countdown latches to track.
 * <p>
 * Scan times can be set via setScanTimes.
 */

public class BtScanner extends Thread {
    // discovery time is the length of
    // a classic Bluetooth scan
    private static int discoveryTime = 5 * 1000; // time in ms
    // scan time is the length of a BTLE scan
    private static int scanTime = 10 * 1000; // time in ms
    private static final Object scanLock = new Object();

    private final static String TAG = BtScanner.class.getCanonicalName();
    private List<ScanFilter> filters = null;
    private BluetoothLeScanner bluetoothLeScanner;
    private static int advDelay = 0;
    private static BtManager.BtleScanMode scanMode = BtManager.BtleScanMode.MEDIUM_SCAN;
    private ScanSettings settings;
    private BluetoothAdapter bluetoothAdapter;

    // forces BTLE setup even when no BTLE support is detected
    static boolean testBtleSupport = false;
    private static boolean useAdvertisementFilters = true;
    private AdvertisementHandler advertisementHandler;
    private volatile boolean scannerRunning = false;
    private volatile boolean isPaused = false;
    private ScannerCountDownLatch scannerCountDownLatch = null;

    /**
     * The advertisement handler, LE scanner and settings exist only when BTLE support is detected
     * or testBtleSupport is set. Otherwise startBtleScan returns false and every cycle runs
     * classic discovery only.
     */
    BtScanner(Context mContext, BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        if (BtManager.checkForBTLESupport(mContext) || testBtleSupport) {
            advertisementHandler = new AdvertisementHandler(mContext, this);
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            settings = setUpBtleScanner(mContext, advDelay, scanMode, bluetoothAdapter);
        }
    }

    /**
     * Sets BTLE scan filters.
     *
     * @param filters A list of ScanFilter objects to filter the
     *                advertisement callback with; can be null
     */
    void setBtleScanFilters(List<ScanFilter> filters) {
        synchronized (scanLock) {
            this.filters = filters;
        }
    }

    /**
     * Asks the run loop to pause for pauseMs, where 0 or less means until resumeScan. It then
     * polls isPaused for at most 20 x 100 ms = 2 s and returns after that even if the pause has
     * not taken effect.
     */
    void pauseScan(int pauseMs) {
        if (!scannerRunning) {
            return;
        }
        synchronized (scanLock) {
            if (scannerCountDownLatch != null) {
                scannerCountDownLatch.setReasonForCountDown(ScannerCountDownLatch.Reason.SCAN_PAUSED);
                scannerCountDownLatch.setPauseTime(pauseMs);
                scannerCountDownLatch.countDown();
            }
        }
        int countdown = 0;
        while (!isPaused && countdown < 20) {
            sleep(100);
            countdown++;
        }
    }

    void resumeScan() {
        if (!scannerRunning) {
            return;
        }
        // A resume that arrives before the run loop has set isPaused is dropped.
        if (!isPaused) {
            return;
        }
        synchronized (scanLock) {
            if (scannerCountDownLatch != null) {
                scannerCountDownLatch.setReasonForCountDown(
                        ScannerCountDownLatch.Reason.SCAN_RESUMED);
                scannerCountDownLatch.countDown();
            }
        }
        int countdown = 0;
        while (isPaused && countdown < 20) {
            sleep(100);
            countdown++;
        }
    }

    void terminateScan() {
        if (!scannerRunning) {
            return;
        }
        // Cleared before the countdown so the run loop's while test still ends the thread if the
        // countdown lands on a latch that is no longer awaited.
        scannerRunning = false;
        synchronized (scanLock) {
            if (scannerCountDownLatch != null) {
                scannerCountDownLatch.setReasonForCountDown(
                        ScannerCountDownLatch.Reason.SCAN_TERMINATED
                );
                scannerCountDownLatch.countDown();
            }
        }
        int countdown = 0;
        while (scannerRunning && countdown < 20) {
            sleep(100);
            countdown++;
        }
        // These stops run even if the loop has not left yet. stopBtleScan is only queued, not
        // awaited.
        stopBtleScan();
        // no worries even if it is already stopped
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Interruptions are logged and swallowed. The interrupt flag is left cleared and the polling
     * loops keep going.
     */
    private void sleep(int millisecs) {
        try {
            Thread.sleep(millisecs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implements Thread.start
     * Sets up the BtScanner Thread.
     */
    synchronized public void start() {
        // This guard only works once run has set scannerRunning. Before that, a second call
        // reaches Thread.start, which throws for a thread already started.
        if (!scannerRunning) {
            super.start();
        }
    }

    /**
     * Implements Thread.run
     * <p>
     * Conducts the main infinite loop of classic and BTLE scanning.
     */
    @Override
    public void run() {
        scannerRunning = true;
        // Each pass runs a classic discovery phase and then a BTLE phase. Each phase waits on a
        // fresh single-count latch that pauseScan, resumeScan or terminateScan count down. A
        // timeout is the normal end of a phase.
        while (scannerRunning) {
            int thisScanTime;
            int thisDiscoveryTime;
            // Times are read once per cycle, so setScanTimes takes effect at the start of the next
            // classic phase.
            synchronized (scanLock) {
                thisScanTime = scanTime;
                thisDiscoveryTime = discoveryTime;
            }
            try {
                synchronized (scanLock) {
                    scannerCountDownLatch = new ScannerCountDownLatch(1);
                }
                if (!bluetoothAdapter.isEnabled()) {
                    Log.e(TAG, "Spontaneous BluetoothAdapter shutdown - have to quit");
                    break;
                }
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
                AndroidBtStatics.sendStatusEvent(
                        StatusEventCallback.StatusEvent.CLASSIC_SCAN_STARTED, null, ""
                );
                boolean reachedZero = scannerCountDownLatch.await(thisDiscoveryTime,
                        TimeUnit.MILLISECONDS);
                // A countdown ends discovery early. SCAN_RESUMED here, or a pause that ends
                // without termination, falls through to the BTLE phase.
                if (reachedZero) {
                    bluetoothAdapter.cancelDiscovery();
                    ScannerCountDownLatch.Reason reason = scannerCountDownLatch.getReasonForCountDown();
                    if (reason == ScannerCountDownLatch.Reason.SCAN_TERMINATED) {
                        break;
                    } else if (reason == ScannerCountDownLatch.Reason.SCAN_PAUSED) {
                        if (handlePauseResume(scannerCountDownLatch.getPauseTime())) {
                            break;
                        }
                    }
                } else {
                    // Checked before going on, so an adapter switched off during discovery ends
                    // the thread rather than starting a BTLE scan.
                    if (!bluetoothAdapter.isEnabled()) {
                        Log.e(TAG, "Spontaneous BluetoothAdapter shutdown - have to quit");
                        break;
                    }
                    bluetoothAdapter.cancelDiscovery();
                }
                boolean btLeRunning;
                synchronized (scanLock) {
                    // The new latch and the scan request share one scanLock hold. Filters are
                    // therefore read consistently with setBtleScanFilters, and a control call can
                    // only reach the BTLE latch once the scan has been requested.
                    scannerCountDownLatch = new ScannerCountDownLatch(1);
                    btLeRunning = startBtleScan();
                }
                if (!btLeRunning) {
                    continue;
                }
                AndroidBtStatics.sendStatusEvent(
                        StatusEventCallback.StatusEvent.BTLE_SCAN_STARTED, null, ""
                );
                boolean reachedZeroBtle = scannerCountDownLatch.await(thisScanTime, TimeUnit.MILLISECONDS);
                // The BTLE scan is stopped here after a timeout or a countdown. On termination,
                // terminateScan stops it as well.
                if (!reachedZeroBtle) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Log.e(TAG, "Spontaneous BluetoothAdapter shutdown - have to quit");
                        break;
                    }
                    stopBtleScan();
                } else {
                    stopBtleScan();
                    ScannerCountDownLatch.Reason reason = scannerCountDownLatch.getReasonForCountDown();
                    if (reason == ScannerCountDownLatch.Reason.SCAN_TERMINATED) {
                        break;
                    } else if (reason == ScannerCountDownLatch.Reason.SCAN_PAUSED) {
                        if (handlePauseResume(scannerCountDownLatch.getPauseTime())) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        scannerRunning = false;
        Log.e(TAG, "Scanner cycle stopped");
    }

    private boolean startBtleScan() {
        // Filters and settings are captured now. The queued runnable reads bluetoothLeScanner and
        // advertisementHandler only when it runs.
        List<ScanFilter> localFilters = (useAdvertisementFilters) ? filters : null;
        ScanSettings localSettings = settings;
        if (bluetoothLeScanner == null || advertisementHandler == null) {
            Log.v(TAG, "Skipping BTLE scans; no advertisment handler or scanner!");
            return false;
        }

        advertisementHandler.clearRepeatAddresses();
        // The scan starts on the main looper after this method returns, so true only means the
        // start was queued.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "START NEW SCAN");
                bluetoothLeScanner.startScan(localFilters,
                        localSettings, advertisementHandler);
            }
        });
        return true;
    }

    private void stopBtleScan() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted to the same main looper as the start, so a stop posted after a start runs after
        // it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "STOP NEW SCAN");
                if (bluetoothLeScanner == null || advertisementHandler == null) {
                    return;
                }
                try {
                    bluetoothLeScanner.stopScan(advertisementHandler);
                    bluetoothLeScanner.flushPendingScanResults(advertisementHandler);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "BluetoothAdapter is off " + e.getMessage());
                    scannerRunning = false;
                }
            }
        });
    }

    /**
     * Returns true only when termination arrives during the pause; false means scanning continues.
     * A pauseTime of 0 or less waits until the next countdown.
     */
    private boolean handlePauseResume(int pauseTime) {
        try {
            while (true) {
                synchronized (scanLock) {
                    // The pause latch is in place before isPaused becomes true. A resumeScan that
                    // sees isPaused therefore counts down this latch and not an older one.
                    scannerCountDownLatch = new ScannerCountDownLatch(1);
                }
                AndroidBtStatics.sendStatusEvent(
                        StatusEventCallback.StatusEvent.SCANNING_PAUSED, null, ""
                );
                boolean countdownSuccess;
                isPaused = true;
                if (pauseTime > 0) {
                    Log.i(TAG, "Scan loop now being paused for " +
                            pauseTime);
                    countdownSuccess = scannerCountDownLatch.await(pauseTime,
                            TimeUnit.MILLISECONDS);
                } else {
                    Log.i(TAG, "Scan loop now being paused until wakeup");
                    scannerCountDownLatch.await();
                    countdownSuccess = true;
                }
                if (countdownSuccess) {
                    Log.i(TAG, "Pause was woken up");
                    ScannerCountDownLatch.Reason reason =
                            scannerCountDownLatch.getReasonForCountDown();
                    if (reason == ScannerCountDownLatch.Reason.SCAN_RESUMED) {
                        Log.i(TAG, "Scan loop resumed.");
                        isPaused = false;
                        break;
                    } else if (reason == ScannerCountDownLatch.Reason.SCAN_PAUSED) {
                        Log.i(TAG, "Scan loop being re-paused.");
                        pauseTime = scannerCountDownLatch.getPauseTime();
                        continue;
                    } else if (reason == ScannerCountDownLatch.Reason.SCAN_TERMINATED) {
                        Log.i(TAG, "Scan loop being terminated from scan pause.");
                        isPaused = false;
                        return true;
                    }
                }
                // Also reached when a timed pause expires, so scanning resumes on its own.
                Log.i(TAG, "Scan loop being continued. Likely " +
                        "connection did not occur.");
                isPaused = false;
                break;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Pause/Resume countdown interrupted. Reason " +
                    e.getMessage());
        }
        Log.i(TAG, "Pause handler ended.");
        return false;
    }

    /**
     * Sets the scan times for the classic scan and Bluetooth Low Energy scan
     * <p>
     * These times are defaulted to 5 seconds for the classic scan and
     * 10 seconds for the Bluetooth Low Energy scan.
     *
     * @param discoveryTime The classic Bluetooth discovery time (Milliseconds);
     *                      values below 1000 are raised to 1000
     * @param scanTime      The Bluetooth Low Energy scan time (Milliseconds);
     *                      negative values are set to 0
     */
    static void setScanTimes(int discoveryTime, int scanTime) {
        Log.i(TAG, "Scan times are being set");
        synchronized (scanLock) {
            // Example: setScanTimes(500, -1) stores 1000 and 0. A scan time of 0 makes the BTLE
            // wait time out at once.
            BtScanner.discoveryTime = (discoveryTime < 1000) ? 1000 : discoveryTime;
            BtScanner.scanTime = (scanTime < 0) ? 0 : scanTime;
        }
    }

    /**
     * Sets Bluetooth Low Energy scan parameters.
     * <p>
     * -  If the BluetoothAdapter does not support batching,
     * the advertisement delay parameter will have no effect.
     *
     * @param advertisementDelay the time period (ms) to batch Bluetooth Low Energy advertisements;
     *                           defaulted to 0.  Will only be used if
     *                           supported by the BluetoothAdapter.
     * @param mode               the priority of the Bluetooth Low Energy Scan
     */
    static void setBtleScannerParameters(Context mContext, int advertisementDelay,
                                         BtManager.BtleScanMode mode, BluetoothAdapter bluetoothAdapter) {
        synchronized (scanLock) {
            // The new delay is compared before clamping, and a negative value is stored as 0. Only
            // the stored values change here; each scanner builds its settings from them in its
            // constructor.
            if (advertisementDelay != advDelay ||
                    mode != scanMode) {
                advDelay = Math.max(advertisementDelay, 0);
                scanMode = mode;
                setUpBtleScanner(mContext, advDelay, scanMode, bluetoothAdapter);
            }
        }
    }

    /**
     * Sets whether to use advertisement filters.
     *
     * @param usingFilters default = true
     */
    static void setUseAdvertisementFilters(boolean usingFilters) {
        synchronized (scanLock) {
            useAdvertisementFilters = usingFilters;
        }
    }


    private static ScanSettings setUpBtleScanner(Context mContext,
                                                 int reportDelay,
                                                 BtManager.BtleScanMode scanMode,
                                                 BluetoothAdapter adapter) {
        // Returns null without detected BTLE support, even when the constructor runs under
        // testBtleSupport.
        if (BtManager.checkForBTLESupport(mContext)) {
            Log.i(TAG, "Resetting the scanning operation with " +
                    "delay " + reportDelay + " ms and scan mode " + scanMode);
            int mode;
            // Any mode other than MEDIUM_SCAN and LOW_SCAN maps to low latency.
            switch (scanMode) {
                case MEDIUM_SCAN:
                    mode = ScanSettings.SCAN_MODE_BALANCED;
                    break;
                case LOW_SCAN:
                    mode = ScanSettings.SCAN_MODE_LOW_POWER;
                    break;
                default:
                    mode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                    break;
            }
            return initializeBtleScanner(reportDelay,
                    mode,
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT,
                    adapter);
        }
        return null;
    }

    private static ScanSettings initializeBtleScanner(int delay, int scanMode,
                                                      int callbackType, int matchNum,
                                                      BluetoothAdapter adapter) {
        // Coded PHY is added when supported. The 1M mask is used only when 2M is not supported.
        int phyType = 0;
        // pre-check that the Bluetooth supports batch scan
        // - if not, we need to set batch to 0 so that
        // the ScanSettings builder with not crash
        int batchDelay = delay;
        if (adapter.isOffloadedScanBatchingSupported()) {
            Log.d(TAG, "Batch scan supported");
        } else {
            batchDelay = 0;
        }
        if (adapter.isLeCodedPhySupported()) {
            Log.d(TAG, "LE coded PHYS supported");
            phyType |= BluetoothDevice.PHY_LE_CODED;
        }
        if (adapter.isLe2MPhySupported()) {
            Log.d(TAG, "LE 2Mbit PHYS supported");
            phyType |= BluetoothDevice.PHY_LE_2M_MASK;
        } else {
            Log.d(TAG, "LE 1Mbit PHYS");
            phyType |= BluetoothDevice.PHY_LE_1M_MASK;
        }
        // setLegacy(true) limits results to legacy advertisements.
        return new ScanSettings.Builder()
                .setScanMode(scanMode)
                .setReportDelay(batchDelay)
                .setNumOfMatches(matchNum)
                .setCallbackType(callbackType)
                .setLegacy(true)
                .setPhy(phyType)
                .build();

    }

    /**
     * Returns the current Advertisement Delay setting.
     *
     * @return the advertisement delay in milliseconds
     */
    static int getAdvertisementDelay() {
        return advDelay;
    }

    /**
     * Returns the current Bluetooth Discovery scan time
     *
     * @return the Bluetooth Discovery scan time (ms)
     */
    static int getBtDiscoveryTime() {
        return discoveryTime;
    }

    /**
     * Returns the current BTLE scan mode
     *
     * @return the BTLE scan mode value
     */
    static BtManager.BtleScanMode getBtleScanMode() {
        return scanMode;
    }

    /**
     * Returns the current BTLE scan time
     *
     * @return the BTLE scan time (ms)
     */
    static int getBtleScanTime() {
        return scanTime;
    }

    AdvertisementHandler getAdvertisementHandler() {
        return advertisementHandler;
    }

    boolean isBtScannerPaused() {
        return isPaused;
    }

    boolean isBtScannerRunning() {
        return scannerRunning;
    }

    /**
     * The queued start and stop runnables read this field when they run, so the replacement also
     * applies to scans already posted.
     */
    void setBluetoothLeScanner(BluetoothLeScanner scanner) {
        bluetoothLeScanner = scanner;
    }
}
