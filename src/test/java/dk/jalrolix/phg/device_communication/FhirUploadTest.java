/*
 * Robolectric tests that feed one measurement in through the Bluetooth intermediary callback, ask
 * the page to build and send a FHIR bundle, and then check what the stub FHIR server stored and
 * which audit lines the controller logged. One LocalServer and its FhirServer handler serve the
 * whole class. Before each test, setUp clears the stub's stored resources, its request log and its
 * failure flags, drains any kept MDS, opens a fresh DevicePage and creates the
 * DeviceCommunicationService. Uploads finish on other threads, so tests poll with await. They wait
 * on the duplicate-filters file or on audit lines before they assert.
 */
package dk.jalrolix.phg.device_communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lanlalor.btmanager.BtManager;
import com.lanlalor.btmanager.DevicePage;
import com.lanlalor.btmanager.GattUuids;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.SpecializationStruct;
import com.lanlalor.codephg.inter.TimeStruct;
import com.lanlalor.translators.MetricBtleTranslator;
import dk.soldavo.ehealth.futkol.AppLaunch;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.FhirServer;
import stubs.LocalServer;

/** Measurements to the FHIR server: the page's requests, the upload queue in Room, the server. */
@RunWith(RobolectricTestRunner.class)
public class FhirUploadTest {
    /** Blood pressure 120/80 mmHg (MAP 93) at 2024-01-02 03:04:05, pulse 72. */
    private static final byte[] READING = {0x06, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, (byte) 0xE8, 0x07, 1, 2, 3, 4, 5, 0x48, 0x00};
    private static LocalServer server;
    /**
     * Registered on server; its stored map, requests list and the down and rejectBundles flags are
     * state shared by all tests, which setUp resets.
     */
    private static FhirServer fhir;
    private DevicePage page;
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        // Sets kol.endpoints, so it has to run here, before the Application is created and reads
        // that property.
        server = AppLaunch.startServers();
        fhir = FhirServer.register(server);
    }

    @AfterClass
    public static void stopServers() {
        server.close();
    }

    @Before
    public void setUp() throws Exception {
        // Without this reset, resources or a set flag from an earlier test would change the counts
        // that stored(...) returns and the outcome of uploads.
        fhir.stored.clear();
        fhir.requests.clear();
        fhir.down = fhir.rejectBundles = false;
        // Takes and discards any MDS kept from an earlier test.
        DeviceCommunicationService.takeKeptMds();
        page = new DevicePage();
        app = page.app;
        Robolectric.buildService(DeviceCommunicationService.class).create();
    }

    @After
    public void closePage() {
        page.close();
    }

    /** The MDS and the metrics of READING as the Bluetooth side delivers them. */
    private static void measure() throws Exception {
        // The MDS goes in first, and the same object is passed both to the translator and to
        // onReceiveMetricIntermediaries, so the metrics belong to it.
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.now(), BtManager.getPhgFields()).setSystemId("0011223344556677")
                .setBluetoothAddress("00:11:22:33:44:55").setManufacturerName("Acme").setModelNumber("BP-1").setSerialNumber("42")
                .setPhdCurrentWallClockTime(TimeStruct.now(), false).addSpecializationStruct(new SpecializationStruct(528391));
        BtManager.getIntermediaryCallback().onReceiveMdsIntermediary(mds);
        // Parses READING as a BloodPressureMeasurement characteristic value for this MDS,
        // producing the metric list the callback delivers next.
        List<MetricIntermediary> metrics = new MetricBtleTranslator().getMetricIntermediaryList(
                GattUuids.GattType.BloodPressureMeasurement.uuid, READING, mds, null, TimeStruct.now());
        BtManager.getIntermediaryCallback().onReceiveMetricIntermediaries(metrics, mds);
        // Runs the work the callbacks posted to the main looper, so the page's next request sees
        // the metrics.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition, then idles and sleeps 10 ms, for at most 500 rounds (about 5 s). The
     * final assert makes a timeout fail the test instead of returning quietly.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends the named request with empty JSON parameters. It passes when the reply echoes the name
     * and has either no errorCode or an errorCode of 0.
     */
    private void request(String name) throws Exception {
        JSONObject response = page.request(name, "{}");
        assertEquals(name, response.getString("name"));
        assertFalse(response.has("errorCode") && response.getInt("errorCode") != 0);
    }

    /**
     * Filters the messages logged under the audit tag by the text event='<event>'. For example,
     * audits("MeasurementsDelivered") keeps only lines that contain event='MeasurementsDelivered'.
     */
    private static List<String> audits(String event) {
        return ShadowLog.getLogsForTag(DeviceCommunicationController.AUDIT_TAG).stream().map(log -> log.msg)
                .filter(msg -> msg.contains("event='" + event + "'")).collect(Collectors.toList());
    }

    private static List<JsonObject> stored(String resourceType) {
        // A resource without resourceType reads as "" and so never matches.
        return fhir.stored.values().stream().filter(r -> r.getString("resourceType", "").equals(resourceType)).collect(Collectors.toList());
    }

    private void uploadReading() throws Exception {
        measure();
        request("generateFhirBundle");
        File filters = new File(app.getFilesDir(), "duplicate_filters.json");
        // The tests treat "isSet":true in duplicate_filters.json as the sign that the upload has
        // finished; the exists() check comes first so readString is not called on a missing file.
        await(() -> filters.exists() && readString(filters).contains("\"isSet\":true"));
    }

    /**
     * Wraps the checked IO exception so that the method can be called inside a BooleanSupplier
     * lambda.
     */
    private static String readString(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject bloodPressure() {
        List<JsonObject> found = stored("Observation").stream()
                .filter(o -> o.get("code").asObject().get("coding").asArray().get(0).asObject().getString("code", "").equals("150020"))
                .collect(Collectors.toList());
        // Exactly one match is required, so a second upload of the same reading would fail here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void measurementIsUploadedWithPatientAndDevices() throws Exception {
        uploadReading();

        assertEquals(1, stored("Patient").size());
        assertEquals(2, stored("Device").size());
        JsonObject bp = bloodPressure();
        // The observation's subject must be "Patient/" followed by the id of the one stored
        // Patient.
        assertEquals("Patient/" + stored("Patient").get(0).getString("id", ""), bp.get("subject").asObject().getString("reference", ""));
        // Components are checked in order. The value is compared through toString, so 120 must be
        // serialised as "120", not "120.0".
        String[][] expected = {{"150021", "120"}, {"150022", "80"}, {"150023", "93"}};
        List<JsonValue> components = bp.get("component").asArray().values();
        for (int i = 0; i < expected.length; i++) {
            JsonObject c = components.get(i).asObject();
            assertEquals(expected[i][0], c.get("code").asObject().get("coding").asArray().get(0).asObject().getString("code", ""));
            assertEquals(expected[i][1], c.get("valueQuantity").asObject().get("value").toString());
            assertEquals("mm[Hg]", c.get("valueQuantity").asObject().getString("code", ""));
        }
        assertEquals(1, audits("MeasurementsDelivered").size());
    }

    @Test
    public void sameMeasurementsAgainAreNotUploaded() throws Exception {
        uploadReading();
        // Snapshot of the request count; repeating the measurement must add no request.
        int requests = fhir.requests.size();

        measure();
        request("generateFhirBundle");
        // The identical reading is discarded as a duplicate before anything reaches the server.
        assertEquals(1, audits("MeasurementsDiscarded").size());
        assertTrue(audits("MeasurementsDiscarded").get(0).contains("reason=Duplicate"));
        assertEquals(requests, fhir.requests.size());
        assertEquals(1, stored("Observation").stream().filter(o -> o.toString().contains("\"150020\"")).count());
    }

    @Test
    public void rejectedBundleIsDroppedAndOneForADownServerKept() throws Exception {
        // A rejected bundle is logged as discarded with reason RejectedByServer, and nothing is
        // stored.
        fhir.rejectBundles = true;
        measure();
        request("generateFhirBundle");
        await(() -> audits("MeasurementsDiscarded").size() == 1);
        assertTrue(audits("MeasurementsDiscarded").get(0).contains("reason=RejectedByServer"));
        assertTrue(fhir.stored.isEmpty());

        fhir.rejectBundles = false;
        fhir.down = true;
        int requests = fhir.requests.size();
        measure();
        request("generateFhirBundle");
        // With the server down, the test only waits until an attempt has been made; nothing gets
        // stored.
        await(() -> fhir.requests.size() > requests);
        assertTrue(fhir.stored.isEmpty());

        // The app starts again with the server up: the kept bundle is sent, the rejected one is not.
        fhir.down = false;
        // Initialising the controller again acts as an app restart. bloodPressure() then requires
        // exactly one observation, which shows that only the kept bundle was sent.
        DeviceCommunicationController.shared.initialize(app, message -> { });
        await(() -> !audits("MeasurementsDelivered").isEmpty());
        bloodPressure();
    }

    @Test
    public void deletedMetricsAreNotSent() throws Exception {
        measure();
        request("deleteMetric");
        request("generateFhirBundle");
        // After deleteMetric, generating a bundle logs no audit line at all: neither delivered nor
        // discarded.
        assertTrue(ShadowLog.getLogsForTag(DeviceCommunicationController.AUDIT_TAG).isEmpty());
    }
}
