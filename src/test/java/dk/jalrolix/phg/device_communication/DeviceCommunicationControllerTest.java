package dk.jalrolix.phg.device_communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanlalor.btmanager.BtManager;
import com.lanlalor.btmanager.GattUuids;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.SpecializationStruct;
import com.lanlalor.codephg.inter.TimeStruct;
import com.lanlalor.translators.MetricBtleTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Host-to-DC requests and DC-to-host events, through the controller the app initializes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceCommunicationControllerTest {
    private final List<String> toHost = new ArrayList<>();
    private Consumer<String> host2dc;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host2dc = DeviceCommunicationController.shared.initialize(app, toHost::add);
    }

    private JSONObject request(String name, String args) throws Exception {
        toHost.clear();
        host2dc.accept("{\"messageType\":\"REQUEST\",\"name\":\"" + name + "\",\"requestId\":\"r1\",\"args\":" + args + "}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, toHost.size());
        JSONObject response = new JSONObject(toHost.get(0));
        assertEquals("RESPONSE", response.getString("messageType"));
        assertEquals(name, response.getString("name"));
        assertEquals("r1", response.getString("requestId"));
        return response;
    }

    @Test
    public void getAvailableDevicesListsTheWhitelist() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();

        JSONObject response = request("getAvailableDevices", "{\"linked\":true,\"connected\":false,\"connectable\":false}");
        assertEquals(0, response.getJSONObject("args").getJSONArray("value").length());

        response = request("getAvailableDevices", "{\"linked\":true,\"connected\":true,\"connectable\":false}");
        assertEquals(3, response.getInt("errorCode"));
    }

    @Test
    public void badArgumentsAreAnsweredWithErrors() throws Exception {
        assertEquals(2, request("subscribeDeviceType", "{\"specialization\":\"bp\"}").getInt("errorCode"));
        assertEquals(2, request("subscribeDevice", "{}").getInt("errorCode"));
        assertEquals(1, request("noSuchRequest", "{}").getInt("errorCode"));
    }

    @Test
    public void bloodPressureBytesReachTheHostAsMetrics() throws Exception {
        Robolectric.buildService(DeviceCommunicationService.class).create();
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.now()).setSystemId("0011223344556677")
                .addSpecializationStruct(new SpecializationStruct(528391));
        byte[] bytes = {0x04, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0x48, 0x00};
        List<MetricIntermediary> metrics = new MetricBtleTranslator().getMetricIntermediaryList(
                GattUuids.GattType.BloodPressureMeasurement.uuid, bytes, mds, null, TimeStruct.now());

        toHost.clear();
        BtManager.getIntermediaryCallback().onReceiveMetricIntermediaries(metrics, mds);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject event = new JSONObject(toHost.get(0));
        assertEquals("EVENT", event.getString("messageType"));
        assertEquals("metricsReceived", event.getString("name"));
        JSONObject args = event.getJSONObject("args");
        assertEquals("0011223344556677", args.getString("persistentDeviceId"));
        JSONArray sent = args.getJSONArray("metrics");
        JSONObject bp = null, pulse = null;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject m = sent.getJSONObject(i);
            if (m.getLong("measurementTypeCode") == 150020) bp = m;
            if (m.getLong("measurementTypeCode") == 149546) pulse = m;
        }
        JSONArray components = bp.getJSONArray("components");
        long[][] expected = {{150021, 120}, {150022, 80}, {150023, 93}};
        for (int i = 0; i < expected.length; i++) {
            JSONObject c = components.getJSONObject(i);
            assertEquals(expected[i][0], c.getLong("measurementTypeCode"));
            assertEquals(expected[i][1], Long.parseLong(c.getString("value")));
            assertEquals(266016, c.getLong("unitCode"));
        }
        assertEquals("72", pulse.getString("value"));
        assertEquals(264864, pulse.getLong("unitCode"));
        assertFalse(pulse.has("agentTimeStamp"));
    }
}
