package dk.jalrolix.phg.device_communication.manager;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.lanlalor.btmanager.PhdInformation;

import dk.jalrolix.phg.device_communication.BluetoothGuard;

import java.util.Map;
import java.util.Set;

/**
 * The {@link DeviceManager} handles the whitelist of personal health devices (PHDs).
 * It is used to discover PHDs through the companion device manager and lets the user choose
 * which PHDs to add.
 *
 * <p>To use the Device Manager init a new session:
 * <pre><code>
 *   DeviceManager.beginSessionIfNotStarted(getContext());
 * </code></pre>
 * <p>Afterwards whitelist updates can be listened to in order to show all whitelisted devices to
 * the user:
 * <pre><code>
 *   DeviceManager.addWhitelistListener(listener);
 * </code></pre>
 *
 * <p>To add a new device to the whitelist, use
 * {@link #startDeviceDiscovery(DeviceDiscoveryErrorCallback, int[])}.
 */
public class DeviceManager {
  private static final String TAG = DeviceManager.class.getCanonicalName();
  /**
   * Static, so one session is shared by all DeviceManager instances, and endSession through any of
   * them ends it for all.
   */
  private static ManagerSession managerSession = null;
  private final CompanionDeviceManager companionDeviceManager;
  private final ActivityResultLauncher<IntentSenderRequest> activityLauncher;
  private final ComponentActivity activity;
  private final BluetoothGuard bluetoothGuard;
  /**
   * Non-null from startDeviceDiscovery until stopDeviceDiscovery. A handler that terminated itself
   * still blocks a new start until then.
   */
  private AssociationHandler associationHandler = null;


  /**
   * This method returns the whitelist of personal health devices.
   *
   * @return A set of PHD information of the whitelisted devices.
   */
  public static Set<PhdInformation> getWhitelist(Context context) {
    return WhitelistManager.getWhitelist(context);
  }

  /**
   * Creates a DeviceManager for the given activity and starts a session if none is active.
   * The Bluetooth guard is used to make sure Bluetooth LE is available before a discovered
   * device is added.
   *
   * @param activity  for registering ActivityResultLauncher
   * @param bluetoothGuard   Guards that BTLE is available before adding a device
   */
  @SuppressLint("NewApi")
  public DeviceManager(ComponentActivity activity, BluetoothGuard bluetoothGuard) {
    beginSessionIfNotStarted(activity);

    this.activity = activity;
    this.bluetoothGuard = bluetoothGuard;

    // Every result goes to the static callback, which forwards it to whichever AssociationHandler
    // is current.
    activityLauncher = activity.registerForActivityResult(
      new ActivityResultContracts.StartIntentSenderForResult(),
      AssociationHandler::activityLauncherCallback
    );

    companionDeviceManager = (CompanionDeviceManager) activity.getSystemService(
      Context.COMPANION_DEVICE_SERVICE
    );
  }

  /**
   * Starts a ManagerSession if none is active.
   *
   * @param context its application context is held by the session.
   */
  public static void beginSessionIfNotStarted(Context context) {
    // Holding the application context avoids keeping the activity alive. Later calls do nothing,
    // even with a different context.
    if (managerSession == null) {
      managerSession = new ManagerSession(context.getApplicationContext());
    }
  }

  private static void checkSession() {
    if (managerSession == null) {
      throw new IllegalStateException("No active Device Manager Session");
    }
  }

  /**
   * Closes the current device management session and releases its resources.
   */
  public static void endSession() {
    if (managerSession == null) {
      return;
    }
    // Cleanup runs before the field is cleared, so the session's resources are released exactly
    // once.
    managerSession.cleanup();
    managerSession = null;
  }


  /**
   * Registers a listener for changes to the whitelist. Requires an active session.
   *
   * @param whitelistListener the event listener
   * @return the current whitelist with the connection state of each device.
   */
  @NonNull
  public static Map<PhdInformation, Boolean> addWhitelistListener(
      @NonNull WhitelistListener whitelistListener) {
    checkSession();
    managerSession.whitelistListenerHandler.addWhitelistListener(whitelistListener);
    // The listener is registered before the snapshot is taken, so a change made after the snapshot
    // still reaches it.
    return managerSession.whitelistManager.getWhitelistWithConnectionState();
  }

  /**
   * Removes a listener added using {@link #addWhitelistListener(WhitelistListener)}.
   * Does nothing if no session is active.
   *
   * @param whitelistListener the listener.
   */
  public static void removeWhitelistListener(@NonNull WhitelistListener whitelistListener) {
    if (managerSession == null) {
      return;
    }
    managerSession.whitelistListenerHandler.removeWhitelistListener(whitelistListener);
  }

  /**
   * Removes a PHD from the whitelist.
   *
   * @param phdToDelete the PHD to remove from whitelist.
   */
  public void removeDeviceFromWhitelist(PhdInformation phdToDelete) {
    checkSession();
    managerSession.whitelistManager.removeDevice(phdToDelete, companionDeviceManager);
  }

  /**
   * Starts discovery of PHDs offering the services of the requested MDC codes. The user chooses
   * the device in a system popup. Use {@link #addWhitelistListener(WhitelistListener)} to be
   * informed of added devices.
   *
   * @param errorHandler      Invoked if discovery or bonding fails
   * @param requestedMdcCodes MDC codes of the requested device types
   * @throws IllegalStateException if another device discovery is active
   * @throws UnsupportedOperationException if companion device setup is not supported
   */
  public void startDeviceDiscovery(
      DeviceDiscoveryErrorCallback errorHandler,
      int[] requestedMdcCodes) {
    checkSession();
    if (associationHandler != null) {
      // Attempting to start a new pairing process before the current one has terminated
      throw new IllegalStateException(
          "Attempt to start device discovery while another device discovery is active");
    }

    if (!activity.getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
      Log.e(TAG, "Companion Device Setup is not supported by this OS");
      throw new UnsupportedOperationException(
          "Companion Device Setup is not supported by this OS");
    }

    AssociationRequest.Builder requestBuilder = new AssociationRequest.Builder();
    // One filter is added per requested code, using the session's MDC-to-UUID table. An empty
    // array adds no filters.
    for (int mdcCode : requestedMdcCodes) {
      BluetoothLeDeviceFilter deviceFilter =
          new BluetoothLeDeviceFilter.Builder()
              .setScanFilter(
                  new ScanFilter.Builder()
                      .setServiceUuid(new ParcelUuid(
                          managerSession.mdcToServiceUuid.get(mdcCode)))
                      .build())
              .build();
      requestBuilder.addDeviceFilter(deviceFilter);
    }
    // Multiple devices may be found in one discovery.
    requestBuilder.setSingleDevice(false);

    // The constructor starts association at once and terminates any other current handler,
    // including one owned by another DeviceManager.
    associationHandler = new AssociationHandler(
        requestBuilder.build(),
        companionDeviceManager,
        activityLauncher,
        this::handleDiscovery,
        errorHandler
    );
  }

  /**
   * Stops the active device discovery, if any.
   */
  public void stopDeviceDiscovery() {
    if (associationHandler == null) {
      return;
    }
    // Terminated before it is dropped, so late system callbacks are ignored.
    associationHandler.terminate();
    associationHandler = null;
  }

  /**
   * Runs when the user picks a device. The device is added only if Bluetooth LE is available when
   * the guard answers.
   */
  private void handleDiscovery(
      ScanResult scanResult,
      AssociationInfo associationInfo,
      AssociationHandler.AssociationResult associationResult) {
    bluetoothGuard.bluetoothLEGuard(true, (bluetoothEnabled) -> {
      // The session is checked again here because endSession may run before the guard answers.
      if (managerSession == null) {
        // Session was ended in the meantime
        return;
      }
      // A null answer counts as Bluetooth being unavailable.
      if (Boolean.TRUE.equals(bluetoothEnabled)) {
        managerSession.whitelistManager.addDevice(
            scanResult, associationInfo, associationResult
        );
      } else {
        // Inform the calling class that bonding failed
        associationResult.error(
            DeviceDiscoveryErrorCallback.ErrorCode.BLUETOOTH_UNAVAILABLE, null
        );
      }
    });
  }

  static ManagerSession getSession() {
    return managerSession;
  }
}
