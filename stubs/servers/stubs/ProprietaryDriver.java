// Stand-in for an installed proprietary device driver: a service answering the
// IProprietaryDeviceHandler action for devices that advertise its own service UUID; for a device
// the app hands it, it reports the device's MDS and then the measurements a test gives it.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.lanlalor.btmanager.PhdInformation;
import com.lanlalor.btmanager.ProprietaryDriverPhdInfo;
import com.lanlalor.codephg.inter.MderFloat;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.NumericEntry;
import com.lanlalor.codephg.inter.SpecializationStruct;
import com.lanlalor.codephg.inter.TimeStruct;
import com.lanlalor.proprietary.handler.IConnectionCallback;
import com.lanlalor.proprietary.handler.IIntermediaryCallback;
import com.lanlalor.proprietary.handler.ILogCallback;
import com.lanlalor.proprietary.handler.IProprietaryDeviceHandler;
import com.lanlalor.proprietary.handler.IStatusEventCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class ProprietaryDriver extends Service {
    public static final UUID SERVICE = UUID.fromString("5f6d4f53-8f14-4b3a-9c1e-7a5c2d3e0001");
    public static final long SPECIALIZATION = 528399;
    private IIntermediaryCallback intermediaries;
    private String address;
    private final List<MetricIntermediary> pending = new ArrayList<>();

    private final IProprietaryDeviceHandler.Stub binder = new IProprietaryDeviceHandler.Stub() {
        @Override
        public String versionExchange(String version) {
            return version;
        }

        @Override
        public List<ProprietaryDriverPhdInfo> getProprietaryDriverPhdInfo() {
            ProprietaryDriverPhdInfo info = new ProprietaryDriverPhdInfo();
            info.setProprietaryUuid(new ParcelUuid(SERVICE));
            info.setMdcSpecializationCode32(SPECIALIZATION);
            info.setTransportType(ProprietaryDriverPhdInfo.BTLE);
            return Collections.singletonList(info);
        }

        @Override
        public void setStatusEventCallback(IStatusEventCallback callback) {
        }

        @Override
        public void setIntermediaryCallback(IIntermediaryCallback callback) {
            intermediaries = callback;
        }

        @Override
        public void setLogCallback(ILogCallback callback) {
        }

        @Override
        public void deleteStoredDataAfterUpload(boolean delete) {
        }

        @Override
        public String getShortDescription() {
            return "Stand-in scale driver";
        }

        @Override
        public String getPackageName() {
            return ProprietaryDriver.this.getPackageName();
        }

        @Override
        public void shutDownDriver() {
            intermediaries = null;
        }

        @Override
        public void handleProprietaryDevice(BluetoothDevice device, PhdInformation phd, IConnectionCallback connection) throws RemoteException {
            connection.onConnecting();
            connection.onConnected();
            intermediaries.onMdsIntermediary(new MdsIntermediary(TimeStruct.now()).setBluetoothAddress(device.getAddress())
                    .setSystemId(phd.getSystemId()).setManufacturerName("Stand-in Scales").setModelNumber("PS-1")
                    .addSpecializationStruct(new SpecializationStruct(SPECIALIZATION)));
            synchronized (ProprietaryDriver.this) {
                address = device.getAddress();
                flush();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Whether the app has bound the driver and given it its callbacks. */
    public boolean bound() {
        return intermediaries != null;
    }

    /** A measurement of the driver's device, reported once the app has handed it the device. */
    public synchronized void send(long type, String value, long unit) throws RemoteException {
        pending.add(MetricIntermediary.createMeasurementIntermediary(type, TimeStruct.now(), "d" + pending.size())
                .setNumericEntry(new NumericEntry(new MderFloat(value, MderFloat.MderFloatType.FLOAT), unit)));
        flush();
    }

    private void flush() throws RemoteException {
        if (address != null && intermediaries != null && !pending.isEmpty()) {
            intermediaries.onReceiveMetricIntermediaries(new ArrayList<>(pending), address);
            pending.clear();
        }
    }

    /** Installs the driver: the package manager lists it for the action and binding it gives its binder. */
    public static ProprietaryDriver install() {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates a bound service only when a client first binds to it. Here the service
        // is created at once, before the app binds.
        ProprietaryDriver driver = Robolectric.buildService(ProprietaryDriver.class).create().get();
        ComponentName name = new ComponentName(app.getPackageName(), ProprietaryDriver.class.getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name, new IntentFilter(IProprietaryDeviceHandler.DESCRIPTOR));
        // Android passes onBind the Intent the client bound with. Here the binder is taken once,
        // from onBind(null), and the shadow hands it to bindService calls for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(name, driver.onBind(null));
        return driver;
    }
}
