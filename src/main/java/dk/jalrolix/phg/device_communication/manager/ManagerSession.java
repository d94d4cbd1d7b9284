/*
 * Builds and owns the state of one device-manager session. It maps 32-bit MDC codes to GATT
 * service UUIDs, configures BtManager through its static setters and then creates it, and creates
 * the whitelist manager and listener handler. The whitelist manager is registered as a broadcast
 * receiver for ACL disconnects and bond state changes. BtManager status events are re-posted onto
 * the main looper through taskQueue. cleanup reverses the registrations and closes BtManager.
 */
package dk.jalrolix.phg.device_communication.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.lanlalor.btmanager.BtManager;
import com.lanlalor.btmanager.BtStatics;
import com.lanlalor.btmanager.GattUuids;
import com.lanlalor.btmanager.PhdInformation;
import com.lanlalor.btmanager.StatusEventCallback;
import com.lanlalor.codephg.inter.Mdc;
import com.lanlalor.codephg.inter.PhgFields;

import java.util.HashMap;
import java.util.UUID;

/**
 * The current session started by the DeviceManager.
 * Holds the BtManager and the whitelist state of the session.
 */
@SuppressLint("MissingPermission")
class ManagerSession {
  /**
   * Keys are built with Mdc.get32BitCode(8, code) from each GATT type's MDC code, so a lookup must
   * use a code in the same 32-bit form.
   */
  final HashMap<Integer, UUID> mdcToServiceUuid;
  final Handler taskQueue = new Handler(Looper.getMainLooper());
  final WhitelistManager whitelistManager;
  final WhitelistListenerHandler whitelistListenerHandler;
  final BtManager btManager;
  final Context context;

  ManagerSession(Context context) {
    this.context = context;
    mdcToServiceUuid = new HashMap<>();
    for (final GattUuids.GattType type : GattUuids.GattType.values()) {
      final long code = BtStatics.getMdcCodeFromUuid(type.uuid);
      // The long code is narrowed to int before being combined into the 32-bit key.
      if (code != -1) {  // Don't add default
        mdcToServiceUuid.put((int) Mdc.get32BitCode(8, (int) code), type.uuid);
      }
    }

    this.whitelistListenerHandler = new WhitelistListenerHandler();

    BtManager.setEnableInstantPulseOxDataFiltering(true);
    BtManager.setEnableFastModalityFiltering(true);
    BtManager.setEnableSlowModalityFiltering(true);
    BtManager.setScannerEnabled(false);
    BtManager.setPhgFields(new PhgFields(0L));
    btManager = new BtManager(context, false, false, true);

    whitelistManager = new WhitelistManager(
        whitelistListenerHandler,
        context.getSystemService(BluetoothManager.class).getAdapter(),
        this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    // Registered on the session's context; cleanup must unregister it using the same context.
    context.registerReceiver(whitelistManager, filter);
    BtManager.setStatusEventCallback(
        (aEvent, aPhdInformation, aText) -> {
          // Only PAIRED, CONNECTED, DISCONNECTED and MDS_DONE are forwarded; any other event is
          // ignored.
          if (aEvent == StatusEventCallback.StatusEvent.PAIRED) {
            // Handle the event on the main thread
            taskQueue.post(() -> whitelistManager.onDeviceBonded(aPhdInformation));
          } else if (aEvent == StatusEventCallback.StatusEvent.CONNECTED) {
            taskQueue.post(() -> whitelistManager.connectionStateUpdate(aPhdInformation, true));
          } else if (aEvent == StatusEventCallback.StatusEvent.DISCONNECTED) {
            taskQueue.post(() -> whitelistManager.connectionStateUpdate(aPhdInformation,false));
          } else if (aEvent == StatusEventCallback.StatusEvent.MDS_DONE) {
            taskQueue.post(() -> whitelistManager.mdsUpdated(aPhdInformation));
          }
        });
  }

  /**
   * Detaches the status callback first so no new events are queued, then unregisters the receiver.
   * unregisterReceiver throws if the receiver is not registered, so cleanup must run only once per
   * session.
   */
  void cleanup() {
    BtManager.setStatusEventCallback(null);
    context.unregisterReceiver(whitelistManager);
    whitelistManager.cleanup();
    btManager.close();
  }

}
