/*
 * Drives the device page's host2dc requests through DevicePage against HealthDevice and
 * ProprietaryDriver devices, and checks the responses and metricsReceived messages. Servers start
 * once for the class, and each test opens and closes its own page. The request tests cover the
 * whitelist listing, subscriptions that start, change and stop the listening service, pulse
 * oximeter modality filters, error codes, and a refused permission or Bluetooth. The last two
 * tests call MetricBtleTranslator directly with raw characteristic bytes to check SFLOAT special
 * values, unit flags, optional fields, and held or repeated measurements.
 */
package dk.jalrolix.phg.device_communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanlalor.btmanager.BtManager;
import com.lanlalor.btmanager.DevicePage;
import com.lanlalor.btmanager.GattUuids.GattType;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.SpecializationStruct;
import com.lanlalor.codephg.inter.TimeStruct;
import com.lanlalor.translators.MetricBtleTranslator;
import dk.soldavo.ehealth.futkol.AppLaunch;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.HealthDevice;
import stubs.LocalServer;
import stubs.ProprietaryDriver;

/** The page's host2dc requests and the dc2host messages they cause, with stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommunicationControllerTest {
    /**
     * Shared by all tests and closed once after the last one.
     */
    private static LocalServer server;
    private DevicePage page;
    /**
     * Three devices with distinct addresses; their system ids and serial numbers come from
     * HealthDevice.
     */
    private final HealthDevice bp = new HealthDevice(HealthDevice.Kind.BLOOD_PRESSURE, "C4:7C:8D:6A:00:01", "BP7000");
    private final HealthDevice oximeter = new HealthDevice(HealthDevice.Kind.PULSE_OXIMETER, "C4:7C:8D:6A:00:02", "Oxi3");
    private final HealthDevice scale = new HealthDevice(HealthDevice.Kind.WEIGHT_SCALE, "C4:7C:8D:6A:00:03", "Scale5");

    @BeforeClass
    public static void startServers() throws Exception {
        server = AppLaunch.startServers();
    }

    @AfterClass
    public static void stopServers() {
        server.close();
    }

    @Before
    public void openPage() throws Exception {
        page = new DevicePage();
    }

    @After
    public void closePage() {
        page.close();
    }

    /**
     * optInt yields 0 when the response has no errorCode, so 0 covers both success and a response
     * without that field.
     */
    private int error(String name, String args) throws Exception {
        return page.request(name, args).optInt("errorCode");
    }

    /**
     * Builds subscribe arguments from the specialization number of the device kind.
     */
    private static String specialization(HealthDevice d) {
        return "{\"specialization\":" + d.kind.specialization + "}";
    }

    /**
     * Builds per-device arguments keyed by persistent device id.
     */
    private static String id(String systemId) {
        return "{\"persistentDeviceId\":\"" + systemId + "\"}";
    }

    @Test
    public void requestsListTheWhitelistAndStartChangeAndStopTheConnections() throws Exception {
        // A filter that is accepted; the error test shows other combinations returning 3.
        String linked = "{\"linked\":true,\"connected\":false,\"connectable\":false}";
        // The list is empty before anything is whitelisted.
        assertEquals(0, page.request("getAvailableDevices", linked).getJSONObject("args").getJSONArray("value").length());
        page.whitelist(bp, scale);
        JSONArray devices = page.request("getAvailableDevices", linked).getJSONObject("args").getJSONArray("value");
        assertEquals(2, devices.length());
        // The order of the listed devices isn't fixed, so the blood pressure entry is picked by
        // name.
        JSONObject listed = devices.getJSONObject(0).getString("name").equals("BP7000") ? devices.getJSONObject(0) : devices.getJSONObject(1);
        assertEquals(bp.systemId, listed.getString("persistentDeviceId"));
        assertEquals("Stand-in Medical", listed.getString("manufacturer"));
        assertEquals("BP7000-1", listed.getString("modelNumber"));
        assertEquals(bp.serial, listed.getString("serialNumber"));
        assertEquals(528391, listed.getJSONArray("specializations").getLong(0));

        assertEquals(0, error("subscribeDeviceType", specialization(bp)));
        // Each subscription change starts the service again, and startedService is called before
        // waiting for the listening state to settle.
        page.startedService();
        // Subscribing by type reaches only the blood pressure device, so the scale stays unheard.
        page.await(() -> bp.listened() && !scale.listened());
        assertEquals(0, error("subscribeDevice", id(scale.systemId)));
        page.startedService();
        page.await(() -> bp.listened() && scale.listened());
        assertEquals(0, error("unsubscribeDeviceType", specialization(bp)));
        page.startedService();
        page.await(() -> !bp.listened() && scale.listened());
        assertEquals(0, error("unsubscribeDevice", id(scale.systemId)));
        // Removing the last subscription makes the service stop itself.
        assertTrue(shadowOf(page.startedService()).isStoppedBySelf());
        assertFalse(scale.listened());

        // Each filter flag is the negation of its modality: normal on clears the streaming filter,
        // fast off sets the fast filter, and slow on clears the slow filter.
        assertEquals(0, error("enablePulseOxModalities", "{\"normal\":true,\"fast\":false,\"slow\":true}"));
        assertFalse(BtManager.getFilterStreamingPulseOxData());
        assertTrue(BtManager.getFilterFastModality());
        assertFalse(BtManager.getFilterSlowModality());
    }

    /**
     * Waits for the first metricsReceived message from the given device and returns its args; the
     * predicate skips other message names and other devices.
     */
    private JSONObject metrics(String systemId) throws Exception {
        return page.receive(m -> "metricsReceived".equals(m.optString("name"))
                && systemId.equals(m.optJSONObject("args").optString("persistentDeviceId"))).getJSONObject("args");
    }

    /**
     * Searches args.metrics in order by measurementTypeCode and returns the first match. A missing
     * code fails with the whole args in the message.
     */
    private static JSONObject metric(JSONObject args, long code) throws Exception {
        JSONArray metrics = args.getJSONArray("metrics");
        for (int i = 0; i < metrics.length(); i++) {
            if (metrics.getJSONObject(i).getLong("measurementTypeCode") == code) {
                return metrics.getJSONObject(i);
            }
        }
        throw new AssertionError("no metric " + code + " in " + args);
    }

    private static void assertValue(String value, long unit, JSONObject metric) throws Exception {
        assertEquals(value, metric.getString("value"));
        assertEquals(unit, metric.getLong("unitCode"));
    }

    @Test
    public void subscribedDevicesMeasurementsReachThePageAsMetricsReceived() throws Exception {
        // Subscribes each device type in turn and restarts the service after each one.
        page.whitelist(bp, oximeter, scale);
        for (HealthDevice d : new HealthDevice[] {bp, oximeter, scale}) {
            assertEquals(0, error("subscribeDeviceType", specialization(d)));
            page.startedService();
        }
        bp.send(new byte[] {0x04, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0x48, 0x00});
        oximeter.send(new byte[] {0x00, 0x62, 0x00, 0x48, 0x00});
        scale.send(new byte[] {0x00, (byte) 0xB0, 0x36});

        // 150020 is the compound blood pressure metric. Its components start with systolic 150021,
        // as MdcTest shows, followed by the next two codes, all in unit 266016, which MdcTest maps
        // to mm[Hg].
        JSONObject measured = metrics(bp.systemId), pressure = metric(measured, 150020);
        assertEquals("CompoundNumeric", pressure.getString("subclass"));
        JSONArray components = pressure.getJSONArray("components");
        String[][] expected = {{"150021", "120"}, {"150022", "80"}, {"150023", "93"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(Long.parseLong(expected[i][0]), components.getJSONObject(i).getLong("measurementTypeCode"));
            assertValue(expected[i][1], 266016, components.getJSONObject(i));
        }
        // Pulse rate 149546 in unit 264864, the same codes FhirRulesTest builds by hand.
        assertValue("72", 264864, metric(measured, 149546));
        JSONObject spo2 = metrics(oximeter.systemId);
        assertValue("98", 262688, metric(spo2, 150456));
        // The SpO2 metric also carries a supplemental type code.
        assertEquals(150588, metric(spo2, 150456).getJSONArray("supplementalTypeCodes").getLong(0));
        assertValue("72", 264864, metric(spo2, 149530));
        // The scale's weight is given with three decimals.
        assertValue("70.000", 263875, metric(metrics(scale.systemId), 188736));

        for (HealthDevice d : new HealthDevice[] {bp, oximeter, scale}) {
            assertEquals(0, error("unsubscribeDeviceType", specialization(d)));
        }
    }

    @Test
    public void aDeviceWithoutASystemIdIsKnownByItsAddressFromItsFirstMeasurement() throws Exception {
        HealthDevice plain = new HealthDevice(HealthDevice.Kind.WEIGHT_SCALE, "C4:7C:8D:6A:00:05", "Scale6").withoutSystemId();
        // Blanks the stored systemId, so the page has only the address to go on.
        JSONArray entries = page.entries(plain);
        entries.getJSONObject(0).put("systemId", "");
        page.store(entries);
        assertEquals(0, error("subscribeDeviceType", specialization(plain)));
        page.startedService();
        plain.send(new byte[] {0x00, (byte) 0xB0, 0x36});
        // The expected id is the address bytes C47C8D, then FFFF, then 6A0005.
        assertValue("70.000", 263875, metric(metrics("C47C8DFFFF6A0005"), 188736));
        assertEquals(0, error("unsubscribeDeviceType", specialization(plain)));
    }

    @Test
    public void anInstalledProprietaryDriverIsBoundAndItsDevicesMeasurementsReachThePage() throws Exception {
        String address = "C4:7C:8D:6A:00:04", systemId = "C47C8DFFFE6A0004";
        String type = "{\"specialization\":" + ProprietaryDriver.SPECIALIZATION + "}";
        ProprietaryDriver driver = ProprietaryDriver.install();
        page.associate(address);
        // The stored entry names the driver's service UUID and is marked unpaired.
        page.store(new JSONArray().put(DevicePage.entry(address, "PropScale", systemId, ProprietaryDriver.SPECIALIZATION,
                ProprietaryDriver.SERVICE.toString()).put("pairedState", false)));
        // The first and only subscription: the device is handed over before the driver is bound.
        assertEquals(0, error("subscribeDeviceType", type));
        page.startedService();
        // The driver reports code, value and unit directly, and the page receives them unchanged,
        // one-decimal value included.
        driver.send(188736, "72.5", 263875);
        assertValue("72.5", 263875, metric(metrics(systemId), 188736));

        assertEquals(0, error("unsubscribeDeviceType", type));
    }

    @Test
    public void badAndUnsupportedRequestsComeBackAsErrorResponses() throws Exception {
        // Code 1 is returned for an unknown request name.
        assertEquals(1, error("noSuchRequest", "{}"));
        // Code 2 is returned for a missing, non-numeric, negative or too large specialization;
        // 4294967296 is 2^32, one past the largest unsigned 32-bit value.
        for (String args : new String[] {"{}", "{\"specialization\":\"bp\"}", "{\"specialization\":-1}", "{\"specialization\":4294967296}"}) {
            assertEquals(2, error("subscribeDeviceType", args));
        }
        // Code 2 is also returned when a required field is missing: the device id, the slow
        // modality, or connected and connectable.
        assertEquals(2, error("unsubscribeDevice", "{}"));
        assertEquals(2, error("enablePulseOxModalities", "{\"normal\":true,\"fast\":false}"));
        assertEquals(2, error("getAvailableDevices", "{\"linked\":true}"));
        // Code 3 is returned for well-formed filters that are refused: unlinked, connected or
        // connectable devices, and a prototypeDevice.
        for (String args : new String[] {"\"linked\":false,\"connected\":false,\"connectable\":false",
                "\"linked\":true,\"connected\":true,\"connectable\":false", "\"linked\":true,\"connected\":false,\"connectable\":true",
                "\"prototypeDevice\":{\"persistentDeviceId\":\"x\"},\"linked\":true,\"connected\":false,\"connectable\":false"}) {
            assertEquals(3, error("getAvailableDevices", "{" + args + "}"));
        }
    }

    @Test
    public void aRefusedPermissionOrBluetoothComesBackAsAnErrorResponse() throws Exception {
        page.whitelist(bp);
        // With the permission denied, the request gets no response until the activity's permission
        // result arrives.
        shadowOf(page.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String id = page.send("subscribeDeviceType", specialization(bp));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // Answers the activity's own permission request as denied, which yields error 4.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(4, page.response(id).getInt("errorCode"));

        shadowOf(page.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With the permission granted but the adapter off, the request asks the user to enable
        // Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        id = page.send("subscribeDeviceType", specialization(bp));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult enable = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Cancelling that request yields error 5, and no service is started.
        shadowOf(page.activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals(5, page.response(id).getInt("errorCode"));
        assertNull(shadowOf(page.app).getNextStartedService());
    }

    /**
     * Uses the defaults: a fresh translator, specialization 528391 and no feature bytes.
     */
    private static List<MetricIntermediary> translate(UUID characteristic, int... bytes) {
        return translate(new MetricBtleTranslator(), 528391, characteristic, null, bytes);
    }

    /**
     * Keeps the low 8 bits of each int, so bytes such as 0xFF can be written without casts. Each
     * call uses a new MDS stamped now with the given specialization. Passing the same translator
     * to several calls keeps its state, which the glucose and battery checks rely on.
     */
    private static List<MetricIntermediary> translate(MetricBtleTranslator translator, long specialization, UUID characteristic,
                                                      byte[] feature, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.now()).addSpecializationStruct(new SpecializationStruct(specialization));
        return translator.getMetricIntermediaryList(characteristic, value, mds, feature, TimeStruct.now());
    }

    @Test
    public void valuesFollowTheSfloatSpecialValuesAndTheUnitFlags() {
        // Raw SFLOAT words and the PCD-01 strings expected for them: NaN, the
        // not-at-this-resolution value, positive infinity, a reserved value, and negative
        // infinity. The reserved value prints as OTH, like the resolution one.
        String[] special = {"NAN", "OTH", "PINF", "OTH", "NINF"};
        int[] raw = {0x07FF, 0x0800, 0x07FE, 0x0801, 0x0802};
        for (int i = 0; i < raw.length; i++) {
            // Each word is written little-endian as the systolic field after a zero flags byte.
            MetricIntermediary pressure = translate(GattType.BloodPressureMeasurement.uuid,
                    0x00, raw[i] & 0xFF, raw[i] >> 8, 0x50, 0x00, 0x5D, 0x00).get(0);
            assertEquals(special[i], pressure.getCompoundEntries().get(0).getValue().toPcd01String());
        }
        // Flags 0x01 switch to kPa. 0xF0A0 has exponent −1 and mantissa 160, which gives 16.0;
        // 0xF06B gives 107 × 0.1 = 10.7. The third component carries the kPa unit 265987.
        MetricIntermediary kPa = translate(GattType.BloodPressureMeasurement.uuid, 0x01, 0xA0, 0xF0, 0x6B, 0xF0, 0x7C, 0xF0).get(0);
        assertEquals("16.0", kPa.getCompoundEntries().get(0).getValue().toPcd01String());
        assertEquals("10.7", kPa.getCompoundEntries().get(1).getValue().toPcd01String());
        assertEquals(265987, kPa.getCompoundEntries().get(2).getUnitCode32());

        // Flags 0x01 switch to pounds: 0x3C48 = 15432 steps of 0.01 lb, which gives 154.32 in unit
        // 263904.
        MetricIntermediary pounds = translate(GattType.WeightMeasurement.uuid, 0x01, 0x48, 0x3C).get(0);
        assertEquals("154.32", pounds.getNumericEntry().getValue().toPcd01String());
        assertEquals(263904, pounds.getNumericEntry().getUnitCode32());
        // 0xFFFF in the weight field reads as NAN.
        assertEquals("NAN", translate(GattType.WeightMeasurement.uuid, 0x00, 0xFF, 0xFF).get(0).getNumericEntry().getValue().toPcd01String());
        // An SpO2 field of 0x07FF is the SFLOAT NaN.
        assertEquals("NAN", translate(GattType.PulseOxSpotMeasurement.uuid, 0x00, 0xFF, 0x07, 0x48, 0x00).get(0)
                .getNumericEntry().getValue().toPcd01String());
    }

    @Test
    public void optionalFieldsAndHeldMeasurementsFollowTheProfiles() {
        // 65.535 kg (13107 steps of 5 g) is a weight, not the missing-value marker: BMI and height follow it.
        assertEquals(3, translate(GattType.WeightMeasurement.uuid, 0x08, 0x33, 0x33, 0xEE, 0x00, 0x9E, 0x06).size());
        // Pulse oximeter features that hold only the mandatory word.
        assertEquals("98", translate(new MetricBtleTranslator(), 528388, GattType.PulseOxSpotMeasurement.uuid, new byte[] {0, 0},
                0x00, 0x62, 0x00, 0x48, 0x00).get(0).getNumericEntry().getValue().toPcd01String());
        // A glucose reading whose announced context never comes is sent with the next reading: both readings' metrics.
        MetricBtleTranslator glucose = new MetricBtleTranslator();
        // Flags 0x12 differ from the second reading's 0x02 by the bit 0x10 that announces a
        // context, so this reading is held and nothing is returned.
        assertEquals(0, translate(glucose, 528401, GattType.GlucoseMeasurement.uuid, null,
                0x12, 1, 0, 0xEA, 0x07, 12, 18, 10, 0, 0, 0x64, 0xB0, 0x11).size());
        // The second reading announces no context and releases both readings, four metrics in all.
        assertEquals(4, translate(glucose, 528401, GattType.GlucoseMeasurement.uuid, null,
                0x02, 2, 0, 0xEA, 0x07, 12, 18, 10, 5, 0, 0x64, 0xB0, 0x11).size());
        // Each battery reading is reported once.
        MetricBtleTranslator battery = new MetricBtleTranslator();
        // Primes the translator with 80; this result isn't checked.
        translate(battery, 528391, GattType.BatteryCharacteristic.uuid, null, 80);
        // The changed value 79 is reported as one metric.
        assertEquals(1, translate(battery, 528391, GattType.BatteryCharacteristic.uuid, null, 79).size());
    }
}
