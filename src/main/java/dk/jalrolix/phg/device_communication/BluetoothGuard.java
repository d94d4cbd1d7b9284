package dk.jalrolix.phg.device_communication;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Bluetooth and permission handling
 */
public class BluetoothGuard {
    private static final String TAG = BluetoothGuard.class.getCanonicalName();

    /**
     * The permission needed to access Bluetooth
     */
    private static final String BLUETOOTH_PERMISSION =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Manifest.permission.BLUETOOTH_CONNECT
            : Manifest.permission.BLUETOOTH_ADMIN;

    /**
     * The application context
     */
    private final Context context;

    /**
     * The activity callbacks
     */
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    // state fields

    /**
     * Whether the activity callbacks have been called
     */
    private boolean callbacksRegistered = false;

    /**
     * Whether the permission is cached
     */
    private boolean cachedCheck = false;

    /**
     * The stored activity launchers per activity
     */
    private final HashMap<Activity, LauncherPair> launchers = new HashMap<>();

    /**
     * The current activity
     */
    private Activity currentActivity;

    /**
     * Currently callbacks waiting for permission check
     */
    private final Set<Consumer<Boolean>> checkPermsCallbacks = new HashSet<>();


    /**
     * Currently callbacks waiting for permission check and transceiver check
     */
    private final Set<Consumer<Boolean>> checkPermsAndTransceiverCallbacks = new HashSet<>();

    /**
     * Currently callbacks waiting for transceiver check
     */
    private final Set<Consumer<Boolean>> checkTransceiverCallbacks = new HashSet<>();

    /**
     * The current activity launcher that can handle the required action
     */
    private ActivityResultLauncher<Intent> activityLauncher;

    /**
     * The current permission launcher that can handle the required action
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Whether an action is pending due to the lack of a launcher for the current activity
     */
    private boolean pendingState = false;

    /**
     * Whether a permission dialog has been launched and its result has not arrived yet
     */
    private boolean permissionRequestInFlight = false;

    /**
     * Callback for the result of {@link ActivityResultContracts.StartActivityForResult}
     */
    private final ActivityResultCallback<ActivityResult> activityLauncherCallback = it -> {
        // Only checkTransceiverCallbacks are answered on success, because the permission callback
        // has already moved any permission-and-transceiver callbacks into that set. A null result
        // or any code other than RESULT_OK counts as a refusal, and both sets then get false.
        if(it != null && it.getResultCode() == Activity.RESULT_OK){
            respond(checkTransceiverCallbacks, true);
        } else {
            Log.w(TAG, "Bluetooth transceiver was not enabled – user refused request to turn it on");
            respond(checkPermsAndTransceiverCallbacks, false);
            respond(checkTransceiverCallbacks, false);
        }
    };

    /**
     * Callback for the result of {@link ActivityResultContracts.RequestPermission}
     */
    private final ActivityResultCallback<Boolean> permissionLauncherCallback = granted -> {
        permissionRequestInFlight = false;
        // A null grant counts as a refusal.
        if(granted != null && granted){
            // Once set, bluetoothLEGuard skips the hardware and permission checks for the rest of
            // this guard's life.
            cachedCheck = true;
            if(!checkPermsAndTransceiverCallbacks.isEmpty()) {
                // Callbacks waiting for both checks move into the transceiver set before
                // checkTransceiver runs, so the transceiver result answers them exactly once.
                checkTransceiverCallbacks.addAll(checkPermsAndTransceiverCallbacks);
                checkPermsAndTransceiverCallbacks.clear();
                checkTransceiver();
            }
            // Permission-only callbacks are answered after the transceiver check has started,
            // which is before that check's result arrives.
            respond(checkPermsCallbacks, true);
        } else {
            // A refusal fails every waiting callback, including transceiver-only ones that were
            // queued behind this request.
            Log.w(TAG, "Permissions to use Bluetooth was refused by user");
            respond(checkPermsAndTransceiverCallbacks, false);
            respond(checkPermsCallbacks, false);
            respond(checkTransceiverCallbacks, false);
        }
    };

    /**
     * The lifecycle callbacks built here do nothing until the caller registers
     * getActivityLifecycleCallbacks() with the Application. Every lifecycle event sets
     * callbacksRegistered, which marks that launchers can exist.
     */
    BluetoothGuard(Context context) {
        this.context = context;
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
                callbacksRegistered = true;
                // registerForActivityResult must be called before the activity is STARTED, so
                // launchers are created in onActivityCreated rather than on resume.
                createLaunchers(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                callbacksRegistered = true;
                currentActivity = activity;
                // Resuming may replay a request that was deferred while no launcher was available.
                setLaunchers(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                callbacksRegistered = true;
                // The previous activity's stop can arrive after the next activity's resume. This
                // check keeps that stop from clearing the new activity's launchers.
                if(currentActivity == activity) {
                    currentActivity = null;
                    clearLaunchers();
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                callbacksRegistered = true;
                // Dropping the entry keeps the map from holding destroyed activities and their
                // launchers.
                removeLaunchers(activity);
            }
        };
    }

    /**
     * Creates and stores launchers for a specific activity
     * @param activity The specific activity
     */
    private void createLaunchers(@NonNull Activity activity){
        // A plain Activity gets no launchers. On resume, setLaunchers then clears them, and
        // requests stay pending until a ComponentActivity resumes.
        if(activity instanceof ComponentActivity){
            ComponentActivity componentActivity = (ComponentActivity)activity;
            launchers.put(activity, new LauncherPair(
                    componentActivity.registerForActivityResult(
                            new ActivityResultContracts.StartActivityForResult(),
                            activityLauncherCallback
                    ),
                    componentActivity.registerForActivityResult(
                            new ActivityResultContracts.RequestPermission(),
                            permissionLauncherCallback
                    )
            ));
        }
    }

    /**
     * Removes a set of launchers associated with the lifetime of {@link Activity}
     * @param activity The {@link Activity}
     */
    private void removeLaunchers(@NonNull Activity activity){
        launchers.remove(activity);
        permissionRequestInFlight = false;
    }

    /**
     * Sets the appropriate launchers for a specific {@link Activity}
     * @param activity The {@link Activity}
     */
    private void setLaunchers(@NonNull Activity activity){
        LauncherPair launchers = this.launchers.get(activity);
        if(launchers == null){
            clearLaunchers();
        } else {
            synchronized (this){
                activityLauncher = launchers.enableBluetoothLauncher;
                permissionLauncher = launchers.requestBluetoothPermissionLauncher;
                // Launchers are swapped on every resume, but a request is replayed only if one was
                // deferred. pendingState is reset under the same lock that requestPermission and
                // requestEnable use to set it.
                if(pendingState){
                    pendingState = false;
                } else {
                    return;
                }
            }
            // Permission requests take precedence. The transceiver request is replayed only when
            // nothing is waiting for permission.
            if(!checkPermsCallbacks.isEmpty() || !checkPermsAndTransceiverCallbacks.isEmpty()){
                requestPermission();
            } else if(!checkTransceiverCallbacks.isEmpty()){
                requestEnable();
            }
        }
    }

    /**
     * Removes the launchers
     */
    private void clearLaunchers(){
        activityLauncher = null;
        permissionLauncher = null;
    }

    /**
     * @return The {@link Application.ActivityLifecycleCallbacks} for this {@link BluetoothGuard}
     */
    Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return activityLifecycleCallbacks;
    }

    /* Begin - public API */

    /**
     * Checks common Bluetooth-related requirements and calls the given callback
     * @param complete Whether bluetooth transceiver should be enabled
     * @param callback The callback to call with the result
     */
    public void bluetoothLEGuard(boolean complete, Consumer<Boolean> callback){
        // After the first successful check, neither the feature nor the adapter is looked at
        // again.
        if(!cachedCheck){
            boolean hasFeature = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter bluetoothAdapter = manager.getAdapter();
            // Unsupported hardware answers the caller synchronously, and nothing is queued.
            if (!hasFeature || bluetoothAdapter == null) {
                Log.w(TAG, "Bluetooth LE not supported by hardware");
                callback.accept(false);
                return;
            }

            int permissionCheck = ContextCompat.checkSelfPermission(context, BLUETOOTH_PERMISSION);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                Log.i(TAG, "Permission to use Bluetooth has not been granted yet");
                // The callback waits in a set and is answered when the permission result arrives,
                // or immediately with false if no activity lifecycle was ever seen.
                if (complete) {
                    checkPermsAndTransceiverCallbacks.add(callback);
                } else {
                    checkPermsCallbacks.add(callback);
                }
                requestPermissionIfPossible();
                return;
            }
        }
        // Reached only when the permission is already granted, or when it was cached earlier.
        cachedCheck = true;
        if (complete) {
            checkTransceiverCallbacks.add(callback);
            checkTransceiver();
        } else {
            // Permission-only checks complete synchronously with true.
            callback.accept(true);
        }
    }

    /* End - public API */

    /**
     * Requests the permission through {@link #requestPermission()} if an activity is active.
     * Otherwise the permission callbacks are notified of the state change.
     */
    private void requestPermissionIfPossible(){
        // callbacksRegistered is false until some lifecycle event has been observed. Without it no
        // launcher exists, so every waiting callback fails, not only this caller's.
        if(!callbacksRegistered){ // if no activity lifecycle has been called
            // we cannot control the permission launcher
            Log.w(TAG, "Permissions to use Bluetooth was not granted - we cannot ask the user");
            respond(checkPermsAndTransceiverCallbacks, false);
            respond(checkPermsCallbacks, false);
            respond(checkTransceiverCallbacks, false);
        } else if(!permissionRequestInFlight){
            requestPermission();
        }
    }

    /**
     * Requests permission or defers the request for later if there is no permission launcher in case there is no active activity
     */
    private void requestPermission(){
        ActivityResultLauncher<String> launcher;
        synchronized (this) {
            launcher = permissionLauncher;
            if (launcher == null) {
                pendingState = true;
                return;
            }
            permissionRequestInFlight = true;
        }
        // The launch runs outside the lock. Only reading and deferring need to be atomic with
        // setLaunchers.
        launcher.launch(BLUETOOTH_PERMISSION);
    }

    /**
     * Checks the Bluetooth transceiver and enables it if possible
     */
    private void checkTransceiver(){
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        boolean enabled = bluetoothAdapter.isEnabled();
        // The user is asked to enable Bluetooth only if lifecycle events have been seen. Otherwise
        // the current state is reported as is.
        if(!enabled && callbacksRegistered){
            // the transceiver is off, so ask the user to turn it on
            requestEnable();
            return;
        }
        if(!callbacksRegistered){
            Log.w(TAG, "Bluetooth transceiver was not enabled - we cannot ask the user");
        }
        if(!enabled){
            respond(checkPermsAndTransceiverCallbacks, false);
        }
        // Callbacks get true if the adapter was already on. If it was off and no lifecycle was
        // seen, they get false.
        respond(checkTransceiverCallbacks, enabled);
    }

    /**
     * Enabled the Bluetooth transceiver or defers the request for later if there is no activity launcher
     */
    private void requestEnable(){
        ActivityResultLauncher<Intent> launcher;
        synchronized (this) {
            launcher = activityLauncher;
            if (launcher == null) {
                pendingState = true;
                return;
            }
        }
        // The result comes back through activityLauncherCallback.
        launcher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * Call a set of callbacks with a specific result and clears them
     * @param callbacks The callbacks
     * @param result The result to pass
     */
    private void respond(Set<Consumer<Boolean>> callbacks, boolean result){
        // The set is copied and cleared before any callback runs. A callback that calls
        // bluetoothLEGuard again then adds to an empty set instead of being answered twice or
        // modifying the set mid-iteration.
        List<Consumer<Boolean>> toCall = new LinkedList<>(callbacks);
        callbacks.clear();
        for(Consumer<Boolean> callback : toCall){
            callback.accept(result);
        }
    }

    /**
     * Both launchers belong to one activity and are registered together in createLaunchers.
     */
    private static class LauncherPair {
        final ActivityResultLauncher<Intent> enableBluetoothLauncher;
        final ActivityResultLauncher<String> requestBluetoothPermissionLauncher;
        LauncherPair(ActivityResultLauncher<Intent> enableBluetoothLauncher, ActivityResultLauncher<String> requestBluetoothPermissionLauncher){
            this.enableBluetoothLauncher = enableBluetoothLauncher;
            this.requestBluetoothPermissionLauncher = requestBluetoothPermissionLauncher;
        }
    }
}
