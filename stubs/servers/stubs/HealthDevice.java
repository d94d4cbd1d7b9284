// Stand-in for a Bluetooth LE health device (blood pressure monitor, pulse oximeter or weight
// scale) on Robolectric's Bluetooth and companion-device shadows: the companion device manager
// finds it, it bonds, offers Device Information, Current Time and its measurement service, and
// sends the values a test gives it once the app has enabled indications or notifications.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.companion.AssociatedDevice;
import android.companion.AssociationInfo;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.DeviceFilter;
import android.content.Context;
import android.content.Intent;
import android.net.MacAddress;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class HealthDevice {
    /** Service, specialization, measurement characteristics (the first indicates, the others notify), feature and its value. */
    public enum Kind {
        BLOOD_PRESSURE(0x1810, 528391, new int[] {0x2A35}, 0x2A49, new byte[] {0, 0}),
        PULSE_OXIMETER(0x1822, 528388, new int[] {0x2A5E, 0x2A5F}, 0x2A60, new byte[] {3, 0, -1, -1, -1, -1, -1}),
        WEIGHT_SCALE(0x181D, 528399, new int[] {0x2A9D}, 0x2A9E, new byte[] {0, 0, 0, 0});

        public final UUID service;
        public final int specialization;
        final int[] measurements;
        final int feature;
        final byte[] featureValue;

        Kind(int service, int specialization, int[] measurements, int feature, byte[] featureValue) {
            this.service = uuid(service);
            this.specialization = specialization;
            this.measurements = measurements;
            this.feature = feature;
            this.featureValue = featureValue;
        }
    }

    private static int associations;
    public final Kind kind;
    public final BluetoothDevice device;
    public final String address, name, manufacturer = "Stand-in Medical", model, serial, systemId;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> measurements = new HashMap<>();
    private final Map<BluetoothGattCharacteristic, BluetoothGatt> listeners = new HashMap<>();
    private final List<Object[]> pending = new ArrayList<>();

    public HealthDevice(Kind kind, String address, String name) {
        this.kind = kind;
        this.address = address;
        this.name = name;
        model = name + "-1";
        serial = "SN" + address.replace(":", "");
        systemId = address.substring(0, 8).replace(":", "") + "FFFE" + address.substring(9).replace(":", "");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setCreatedBond(true);
        shadow.setGattConnectionInterceptor(this::connect);

        BluetoothGattService dis = service(uuid(0x180A));
        byte[] id = new byte[8];
        for (int i = 0; i < 8; i++) {
            id[7 - i] = (byte) Integer.parseInt(systemId.substring(2 * i, 2 * i + 2), 16);
        }
        read(dis, 0x2A23, id);
        read(dis, 0x2A24, model.getBytes(StandardCharsets.UTF_8));
        read(dis, 0x2A25, serial.getBytes(StandardCharsets.UTF_8));
        read(dis, 0x2A26, "1.0".getBytes(StandardCharsets.UTF_8));
        read(dis, 0x2A27, "2.0".getBytes(StandardCharsets.UTF_8));
        read(dis, 0x2A28, "3.0".getBytes(StandardCharsets.UTF_8));
        read(dis, 0x2A29, manufacturer.getBytes(StandardCharsets.UTF_8));
        Calendar now = Calendar.getInstance();
        read(service(uuid(0x1805)), 0x2A2B, new byte[] {(byte) now.get(Calendar.YEAR), (byte) (now.get(Calendar.YEAR) >> 8),
                (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), 0, 0, 0});
        BluetoothGattService service = service(kind.service);
        read(service, kind.feature, kind.featureValue);
        for (int sig : kind.measurements) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(sig), measurements.isEmpty()
                    ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            ch.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
            measurements.put(ch.getUuid(), ch);
        }
    }

    private static UUID uuid(int sig) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", sig));
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private static void read(BluetoothGattService service, int sig, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(sig),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.setValue(value);
        service.addCharacteristic(ch);
    }

    /** Already paired with the tablet. */
    public HealthDevice bonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        addBonded(device);
        return this;
    }

    /** Offers no System ID in its Device Information. */
    public HealthDevice withoutSystemId() {
        services.get(0).getCharacteristics().removeIf(ch -> ch.getUuid().equals(uuid(0x2A23)));
        return this;
    }

    /** Declines the pairing the app asks for. */
    public HealthDevice refusingToBond() {
        shadowOf(device).setCreatedBond(false);
        return this;
    }

    private static void addBonded(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** The advertisement: its service and its name. */
    private ScanResult advertisement() {
        byte[] name = this.name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        int service = (int) (kind.service.getMostSignificantBits() >>> 32);
        record.writeBytes(new byte[] {2, 1, 6, 3, 3, (byte) service, (byte) (service >> 8), (byte) (name.length + 1), 9});
        record.writeBytes(name);
        // The signal strength and timestamp are fixed at -60 and 0 here. A real ScanResult carries
        // the RSSI measured for the advertisement and the time since boot when it was received.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
    }

    /** The association the system keeps for this device once it was chosen for the app. */
    public AssociationInfo associate(Context context) {
        AssociationInfo info = new AssociationInfo.Builder(++associations, 0, context.getPackageName())
                .setDeviceMacAddress(MacAddress.fromString(address)).setDisplayName(name)
                .setAssociatedDevice(new AssociatedDevice(advertisement())).build();
        shadowOf(context.getSystemService(CompanionDeviceManager.class)).addAssociation(info);
        return info;
    }

    /** The user picks this device in the chooser of the app's latest association request, which must look for its service. */
    public void choose(Context context) {
        CompanionDeviceManager cdm = context.getSystemService(CompanionDeviceManager.class);
        boolean lookedFor = false;
        for (DeviceFilter<?> filter : shadowOf(cdm).getLastAssociationRequest().getDeviceFilters()) {
            ScanFilter scan = ((BluetoothLeDeviceFilter) filter).getScanFilter();
            lookedFor |= scan.getServiceUuid() != null && kind.service.equals(scan.getServiceUuid().getUuid());
        }
        if (!lookedFor) {
            throw new IllegalStateException(name + " is not looked for");
        }
        shadowOf(cdm).getLastAssociationCallback().onAssociationCreated(associate(context));
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        services.forEach(shadow::addDiscoverableService);
        measurements.values().forEach(shadow::allowCharacteristicNotification);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicRead(g, ch, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                app.onCharacteristicChanged(g, ch);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
                listen(g, descriptor);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private synchronized void listen(BluetoothGatt gatt, BluetoothGattDescriptor cccd) {
        if (Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            listeners.remove(cccd.getCharacteristic());
        } else {
            listeners.put(cccd.getCharacteristic(), gatt);
        }
        flush();
    }

    /** Whether an open connection of the app listens to a measurement characteristic. */
    public synchronized boolean listened() {
        return listeners.values().stream().anyMatch(gatt -> shadowOf(gatt).isConnected());
    }

    /** Sends a measurement now if the app listens, else once it does. */
    public void send(byte... value) {
        send(kind.measurements[0], value);
    }

    public synchronized void send(int characteristic, byte... value) {
        pending.add(new Object[] {measurements.get(uuid(characteristic)), value});
        flush();
    }

    private void flush() {
        for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
            Object[] next = it.next();
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) next[0];
            BluetoothGatt gatt = listeners.get(ch);
            if (gatt != null && shadowOf(gatt).isConnected()) {
                it.remove();
                ch.setValue((byte[]) next[1]);
                // The change callback runs here, on the thread that called send or wrote the
                // descriptor, so the app's callback has run before send returns. Android instead
                // delivers it later on a Bluetooth binder thread.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
            }
        }
    }

    /** Robolectric's device shadow plus the broadcast Android sends when a bond the app asked for is made. */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;

        @Implementation
        @Override
        protected boolean createBond() {
            if (!super.createBond()) {
                return false;
            }
            // Android returns from createBond before bonding ends and then broadcasts each bond
            // state change, first the step to BOND_BONDING and later the outcome. This stub waits
            // for the shadow's createBond to succeed, then adds the device to the adapter's bonded
            // set and sends a single broadcast, from BOND_BONDING to BOND_BONDED.
            addBonded(real);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, real)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            return true;
        }
    }
}
