/*
 * Runs a repeating companion-device association loop for one discovery. The constructor ends any
 * earlier handler, becomes the static current one and posts timerTask, which calls associate with
 * a new CdmCallback; that callback launches the system chooser through activityLauncher. The
 * chooser's result returns through the static activityLauncherCallback and is forwarded to the
 * current handler. A found device goes to discoveryHandler together with an AssociationResult,
 * through which the consumer resumes the loop or reports an error. Behaviour splits by SDK level:
 * below 33 associate is repeated every 22 seconds, 33 retries on discovery timeout, and 34 and
 * above receive the device in onAssociationCreated.
 */
package dk.jalrolix.phg.device_communication.manager;

import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.companion.AssociatedDevice;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.IntentSender;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

/**
 * Handles device discovery using the companion device manager. This class keeps the
 * discovery running until it is terminated.
 */
class AssociationHandler {

    private final AssociationRequest associationRequest;
    private final CompanionDeviceManager companionDeviceManager;
    private final ActivityResultLauncher<IntentSenderRequest> activityLauncher;
    private final DiscoveryHandler discoveryHandler;
    private final DeviceDiscoveryErrorCallback errorCallback;
    /**
     * A single Runnable instance is stored because removeCallbacks matches by identity, so the
     * same object must be both posted and removed.
     */
    private final Runnable timerTask = this::timerTask;
    private final Handler delayTimer;
    /**
     * One-way flag; once set, timerTask, showCompanion and both associationResult methods do
     * nothing.
     */
    private boolean terminated = false;

    /**
     * Below SDK 33, associate is called again every 22 * 1000 = 22000 ms until a result or
     * terminate removes the pending task.
     */
    private static final int DELAY_SECONDS = 22;
    // Only updated below SDK 33
    private static boolean companionShowing = false;
    /**
     * Static so the static activity result callback can reach the live handler; each new handler
     * replaces and terminates the previous one.
     */
    private static AssociationHandler currentHandler;

    /**
     * Handed to discoveryHandler; its terminated checks drop resume and error calls that arrive
     * after the discovery has been stopped.
     */
    private final AssociationResult associationResult = new AssociationResult() {
        @Override
        public void resume() {
            if (!terminated) {
                AssociationHandler.this.resume();
            }
        }

        @Override
        public void error(DeviceDiscoveryErrorCallback.ErrorCode errorCode, String errorMessage) {
            if (!terminated) {
                errorCallback.error(errorCode, errorMessage);
            }
        }
    };

    AssociationHandler(AssociationRequest associationRequest,
                       CompanionDeviceManager companionDeviceManager,
                       ActivityResultLauncher<IntentSenderRequest> activityLauncher,
                       DiscoveryHandler discoveryHandler,
                       DeviceDiscoveryErrorCallback errorCallback) {
        this.associationRequest = associationRequest;
        this.companionDeviceManager = companionDeviceManager;
        this.activityLauncher = activityLauncher;
        this.discoveryHandler = discoveryHandler;
        this.errorCallback = errorCallback;

        // The previous device discovery must not react to events after a new one is created
        if (currentHandler != null) {
            currentHandler.terminate();
        }
        setCurrentHandler(this);

        // Starts the association; below SDK 33 it is restarted periodically
        delayTimer = new Handler(Looper.getMainLooper());
        // Posting instead of calling timerTask directly means the first associate runs on the main
        // looper after the constructor has returned.
        delayTimer.post(timerTask);
    }

    /**
     * Makes sure that AssociationHandler is properly terminated.
     */
    void terminate() {
        terminated = true;
        delayTimer.removeCallbacks(timerTask);
        // Clears the static slot only if it still points here, so terminating an older handler
        // does not unregister a newer one.
        if (currentHandler == this) {
            setCurrentHandler(null);
        }
    }

    private void resume() {
        // Restarts the association 10 ms later on the main looper rather than inline.
        delayTimer.postDelayed(timerTask, 10);
    }

    private void timerTask() {
        if (terminated) {
            return;
        }
        // Each call gets a fresh CdmCallback; only below SDK 33 does the task reschedule itself.
        companionDeviceManager.associate(associationRequest, new CdmCallback(), null);
        if ((Build.VERSION.SDK_INT < 33)) {
            delayTimer.postDelayed(timerTask, DELAY_SECONDS*1000);
        }
    }

    /**
     * Below SDK 34, RESULT_OK carries the chosen ScanResult in EXTRA_DEVICE: the repeat is
     * cancelled and the device is passed on, or, if no device is found, the loop resumes. A non-OK
     * result terminates below 33 and is ignored at exactly 33.
     */
    private void activityCallback(ActivityResult result) {
        if (result == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 34) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                delayTimer.removeCallbacks(timerTask);
                if (result.getData() != null) {
                    ScanResult scanResult = result.getData().getParcelableExtra(
                        CompanionDeviceManager.EXTRA_DEVICE
                    );
                    if (scanResult != null) {
                        discoveryHandler.accept(scanResult, null, associationResult);
                        return;
                    }
                }
                resume();
            } else if (Build.VERSION.SDK_INT < 33) {
                terminate();
            }
        } else {
            switch (result.getResultCode()) {
                // RESULT_OK does not provide the device
                // Instead, wait for the callback
                case Activity.RESULT_OK:
                    break;
                // Retry the association after a delay
                case Activity.RESULT_CANCELED:
                    delayTimer.postDelayed(timerTask, 5000);
                    break;
                // Result code 2 restarts the association after 10 ms, like resume.
                case 2:
                    resume();
                    break;
                // Any other result code ends this discovery for good.
                default:
                    terminate();
            }
        }
    }

    /**
     * Registered as the activity result callback in the DeviceManager constructor.
     * @param result returned by activityLauncher
     */
    static void activityLauncherCallback(ActivityResult result) {
        // Clears the chooser flag before checking for a handler, so it is reset even when no
        // discovery is active.
        if ((Build.VERSION.SDK_INT < 33)) {
            AssociationHandler.setCompanionShowing(false);
        }

        // Forward the result to the active AssociationHandler, if any
        if (currentHandler == null) {
            return;
        }
        currentHandler.activityCallback(result);
    }

    private static void setCompanionShowing(boolean companionShowing) {
        AssociationHandler.companionShowing = companionShowing;
    }

    private static void setCurrentHandler(AssociationHandler handler) {
        AssociationHandler.currentHandler = handler;
    }


    /**
     * Callback for companionDeviceManager.associate().
     */
    private class CdmCallback extends CompanionDeviceManager.Callback {

        @Override
        @Deprecated(forRemoval = true)
        public void onDeviceFound(IntentSender chooserLauncher) {
            if ((Build.VERSION.SDK_INT < 33)) {
                showCompanion(chooserLauncher);
            }
        }

        @Override
        public void onAssociationPending(IntentSender chooserLauncher) {
            // From SDK 33, the chooser is launched from this callback instead of onDeviceFound.
            if ((Build.VERSION.SDK_INT >= 33)) {
                showCompanion(chooserLauncher);
            }
        }

        @Override
        public void onAssociationCreated(AssociationInfo associationInfo) {
            super.onAssociationCreated(associationInfo);
            if ((Build.VERSION.SDK_INT >= 34)) {
                // Cancels any pending associate so that no new request overlaps the device now
                // being handled.
                delayTimer.removeCallbacks(timerTask);
                // The associated device may lack a scan result - resume in that case
                AssociatedDevice associatedDevice = associationInfo.getAssociatedDevice();
                ScanResult scanResult =
                    associatedDevice == null ? null : associatedDevice.getBleDevice();
                if (scanResult != null) {
                    discoveryHandler.accept(scanResult, associationInfo, associationResult);
                } else {
                    resume();
                }
            }
        }

        @Override
        public void onFailure(CharSequence error) {
            // On other failures at 33 and above nothing happens. Below 33, clearing the flag lets
            // the next periodic associate show the chooser again.
            if ((Build.VERSION.SDK_INT == 33) && "discovery_timeout".contentEquals(error)) {
                // On Android 13, if the scanning times out, keep scanning
                resume();
            } else if ((Build.VERSION.SDK_INT < 33)) {
                AssociationHandler.setCompanionShowing(false);
            }
        }

        private void showCompanion(IntentSender chooserLauncher) {
            // Skips the launch while terminated or while a chooser is already showing. The flag is
            // set only below SDK 33, so at 33 and above it never blocks a launch here.
            if (terminated || companionShowing) {
                return;
            }
            activityLauncher.launch(
                new IntentSenderRequest.Builder(chooserLauncher).build()
            );
            if (Build.VERSION.SDK_INT < 33) {
                AssociationHandler.setCompanionShowing(true);
            }
        }
    }

    /**
     * After handling a device, the consumer calls resume to keep searching or error to report a
     * failure.
     */
    interface AssociationResult extends DeviceDiscoveryErrorCallback {
        void resume();
    }

    @FunctionalInterface
    interface DiscoveryHandler {
        /**
         * Handle discovery of new devices
         *
         * @param scanResult Found device
         * @param associationInfo Filled in for SDK >= 34, null otherwise
         * @param associationResult Callback containing resume() and error()
         */
        void accept(ScanResult scanResult,
                    AssociationInfo associationInfo,
                    AssociationResult associationResult);
    }
}
