/*
 * Builds FHIR transaction bundles from hand-made device measurements and checks the rules the
 * bundle creator follows. Helpers make a pulse metric and an MDS that holds it, run
 * FhirBundleCreator for one server, and parse the bundle's JSON into entries and into resources of
 * one type. One test feeds a server response into the DuplicateFilterService, saves it and reloads
 * it, then checks that stored resources are left out and that references point at the server's
 * ids. Others check patient identifier forms, time stamp correction against the gateway clock, and
 * how enumerations and source handle references become Observations.
 */
package com.lanlalor.codephg.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lanlalor.codephg.fhir.Coding;
import com.lanlalor.codephg.fhir.Identifier;
import com.lanlalor.codephg.patient.ActivePatientMapper;
import com.lanlalor.codephg.patient.PatientIdentity;
import com.lanlalor.codephg.patient.PatientIdentityService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules bundles rest on: duplicate filter, patient identifiers, time correction, observations. */
@RunWith(RobolectricTestRunner.class)
public class FhirRulesTest {
    private static final String SERVER = "https://hfs.example";
    private static final long NOW = 1_700_000_000_000L;
    /**
     * MDC codes pack partition and term as partition × 65536 + term, so this is 2 × 65536 + 18474
     * = 149546, the pulse code the device page test also looks up.
     */
    private static final long PULSE = Mdc.get32BitCode(2, 18474);

    private static TimeStruct at(long epoch) {
        return TimeStruct.getTimeStructFromEpochNoOffset(epoch);
    }

    /**
     * Builds a pulse of 72 in unit 4 × 65536 + 2720 = 264864, received at NOW. The third argument
     * is made from handle and agent time, so pulses with different times get different strings. A
     * null agentTime leaves the metric without an agent time stamp, and the correction test relies
     * on that to fall back on reception time.
     */
    private static MetricIntermediary pulse(int handle, Long agentTime) {
        MetricIntermediary metric = MetricIntermediary.createMeasurementIntermediary(PULSE, at(NOW), "m" + handle + agentTime)
                .setNumericEntry(new NumericEntry(new MderFloat(72, MderFloat.MderFloatType.SFLOAT), Mdc.get32BitCode(4, 2720))).setHandle(handle);
        return agentTime == null ? metric : metric.setAgentTimeStamp(at(agentTime));
    }

    /**
     * Wraps the metrics in one MDS with a fixed system id, specialization 528391 and a device
     * clock that agrees with the reception time. The system id is the first field of every
     * Observation identifier checked below.
     */
    private static MdsIntermediary mds(MetricIntermediary... metrics) {
        MdsIntermediary mds = new MdsIntermediary(at(NOW), new PhgFields(0L)).setSystemId("0011223344556677")
                .setPhdCurrentWallClockTime(at(NOW), false).addSpecializationStruct(new SpecializationStruct(528391));
        for (MetricIntermediary metric : metrics) {
            mds.addMetricIntermediary(metric);
        }
        return mds;
    }

    /**
     * Runs the bundle creator with the given filters and with a patient service whose active
     * patient is patient, which may be null. The event listener ignores every event. All packages
     * are returned, and every caller takes the first.
     */
    private List<FhirSendPackage> bundles(DuplicateFilterService filters, PatientIdentity patient, MdsIntermediary mds) {
        return new FhirBundleCreator(filters, new PatientIdentityService(new HashSet<>(), new ActivePatientMapper(patient)), event -> { })
                .createFhirBundleForFhirServer(mds, SERVER, null);
    }

    private static List<JsonObject> entries(FhirSendPackage bundle) {
        return Json.parse(bundle.getBundle()).asObject().get("entry").asArray().values().stream()
                .map(JsonValue::asObject).collect(Collectors.toList());
    }

    /**
     * Keeps only resources whose resourceType equals type; a resource without one compares as
     * empty and is dropped. Results follow the order of the bundle's entries, and the index-based
     * checks below depend on that order.
     */
    private static List<JsonObject> resources(FhirSendPackage bundle, String type) {
        return entries(bundle).stream().map(e -> e.get("resource").asObject())
                .filter(r -> r.getString("resourceType", "").equals(type)).collect(Collectors.toList());
    }

    /**
     * Returns the reference string of a Reference element such as subject or device, or an empty
     * string when it has none.
     */
    private static String reference(JsonObject resource, String name) {
        return resource.get(name).asObject().getString("reference", "");
    }

    @Test
    public void duplicateFilterSendsOnlyWhatTheServerHasNotStored() throws Exception {
        // Deleting the fresh temp file leaves a unique path with no file behind it, so the filter
        // service starts without saved filters and saves to that path.
        File file = File.createTempFile("filters", ".json");
        Files.delete(file.toPath());
        DuplicateFilterService filters = new DuplicateFilterService(file);
        // The first send carries everything: one Patient even with no active patient, and two
        // Devices.
        FhirSendPackage first = bundles(filters, null, mds(pulse(1, NOW - 60_000))).get(0);
        assertEquals(1, resources(first, "Patient").size());
        assertEquals(2, resources(first, "Device").size());

        // The server's answer names the stored Patient and the gateway and sensor Devices.
        String filterId = first.getDuplicateFilter().getFilterIdentifier();
        // The later assertions show Device/8 as the gateway and Device/9 as the sensor, and the
        // references they expect drop the _history suffix.
        filters.updateFilter(filterId, "{\"resourceType\":\"Bundle\",\"type\":\"transaction-response\",\"entry\":["
                + "{\"response\":{\"location\":\"Patient/7/_history/1\"}},{\"response\":{\"location\":\"Device/8/_history/1\"}},"
                + "{\"response\":{\"location\":\"Device/9/_history/1\"}},{\"response\":{\"location\":\"Observation/10/_history/1\"}}]}");
        // Saving the filters and building a new service from the same file shows that the filter
        // survives a restart and is not only held in memory.
        filters.saveDuplicateFilters();
        filters = new DuplicateFilterService(file);

        // Repeats the stored pulse at NOW − 60 000 and adds a newer one at NOW − 30 000; only the
        // newer one comes back.
        FhirSendPackage next = bundles(filters, null, mds(pulse(1, NOW - 60_000), pulse(1, NOW - 30_000))).get(0);
        assertEquals(0, resources(next, "Patient").size() + resources(next, "Device").size());
        List<JsonObject> observations = resources(next, "Observation");
        assertEquals(2, observations.size()); // the coincident time stamp and the newer pulse
        // Index 1 relies on the coincident time stamp Observation coming first.
        JsonObject newer = observations.get(1);
        assertEquals("Patient/7", reference(newer, "subject"));
        assertEquals("Device/9", reference(newer, "device"));
        // The gateway is referenced from the Observation's first extension, while device names the
        // sensor.
        assertEquals("Device/8", newer.get("extension").asArray().get(0).asObject().get("valueReference").asObject().getString("reference", ""));

        // After a reset the same measurement brings a Patient again, so the stored ids are no
        // longer used.
        filters.resetFilter(filterId);
        assertEquals(1, resources(bundles(filters, null, mds(pulse(1, NOW - 60_000))).get(0), "Patient").size());
    }

    @Test
    public void patientIdentifierTakesTheFormOfItsInstitutionType() throws Exception {
        // Columns are the identifier system, its type and value, then the expected FHIR system,
        // value and type code. ISO gains urn:oid:, GUID gains urn:uuid: and URI stays as it is. An
        // empty system, or one equal to the v2-0004 code system, gives the unknown identifier with
        // value and code U.
        String[][] cases = {
                {"1.2.208.176.1.2", "ISO", "0101701234", "urn:oid:1.2.208.176.1.2", "0101701234", "MR"},
                {"0f8fad5b-d9cb-469f-a165-70867728950e", "GUID", "p1", "urn:uuid:0f8fad5b-d9cb-469f-a165-70867728950e", "p1", "MR"},
                {"https://hospital.example/mrn", "URI", "p2", "https://hospital.example/mrn", "p2", "MR"},
                {"", "ISO", "p3", "http://terminology.hl7.org/CodeSystem/v2-0004", "U", "U"},
                {"http://terminology.hl7.org/CodeSystem/v2-0004", "URI", "p4", "http://terminology.hl7.org/CodeSystem/v2-0004", "U", "U"}};
        for (String[] c : cases) {
            Identifier id = PatientCreator.createIdentifier(new PatientIdentity(new PatientIdentity.Identifier(c[0], c[1], c[2]), null, null));
            assertEquals(c[3], id.getSystem());
            assertEquals(c[4], id.getValue());
            assertEquals(c[5], ((Coding) id.getType().getCodings().get(0)).getCode());
        }
        // With no patient at all, the identifier gets the same unknown value.
        assertEquals("U", PatientCreator.createIdentifier(null).getValue());

        // Observation identifiers carry the patient as value-system.
        PatientIdentity patient = new PatientIdentity(new PatientIdentity.Identifier("1.2.208.176.1.2", "ISO", "0101701234"), null, null);
        FhirSendPackage bundle = bundles(new DuplicateFilterService(File.createTempFile("filters", ".json")), patient, mds(pulse(1, NOW - 60_000))).get(0);
        String identifier = resources(bundle, "Observation").get(1).get("identifier").asArray().get(0).asObject().getString("value", "");
        // Fields are joined with hyphens: system id, patient value, patient system, metric code
        // 149546 and value 72, followed by a part this check leaves open.
        assertTrue(identifier, identifier.startsWith("0011223344556677-0101701234-urn:oid:1.2.208.176.1.2-" + PULSE + "-72-"));
    }

    @Test
    public void timeStampsAreCorrectedToTheGatewayClock() {
        // The device clock is an hour behind the gateway's; the measurement was 10 minutes ago.
        MdsIntermediary mds = new MdsIntermediary(at(NOW), new PhgFields(0L)).setPhdCurrentWallClockTime(at(NOW - 3_600_000), false);
        // The offset is gateway time minus device clock, NOW − (NOW − 3 600 000) = 3 600 000 ms,
        // added to the agent stamp: NOW − 4 200 000 + 3 600 000 = NOW − 600 000.
        assertEquals(NOW - 600_000, pulse(1, NOW - 3_600_000 - 600_000).getCorrectedTimeStamp(mds).getEpoch());

        // Relative time: 8000 ticks of 125 us before the device's current relative time.
        mds = new MdsIntermediary(at(NOW), new PhgFields(0L)).setPhdCurrentRelativeTime(80_000);
        // 80 000 − 72 000 = 8 000 ticks × 125 µs = 1 000 ms, subtracted from the reception time
        // NOW.
        assertEquals(NOW - 1000, pulse(1, null).setAgentRelativeTimeStamp(72_000).getCorrectedTimeStamp(mds).getEpoch());

        // A device without a clock can't be compared: its own time stamp is kept.
        mds = new MdsIntermediary(at(NOW), new PhgFields(0L));
        assertEquals(NOW - 3_600_000, pulse(1, NOW - 3_600_000).getCorrectedTimeStamp(mds).getEpoch());
        // The time fault flag is set on the MDS as a side effect of the correction call above.
        assertTrue(mds.isHasTimeFault());
        // Without an agent time stamp the time of reception is used.
        assertEquals(NOW, pulse(1, null).getCorrectedTimeStamp(mds).getEpoch());
    }

    @Test
    public void aDeviceClockSyncedBetterThanTheGatewaysIsTakenAsIs() throws Exception {
        // The device keeps NTP time to within its 125 us tick, the gateway none; the device's clock reads an hour behind.
        MetricIntermediary measured = pulse(1, NOW - 600_000);
        // The sync protocol code is 8 × 65536 + 7937 = 532225. Together with accuracy 0 and the
        // capability bits, it makes the device's own stamp win even though its wall clock reads an
        // hour behind.
        MdsIntermediary mds = mds(measured).setTimeCapabilities(0x88).setTimeSyncProtocol(Mdc.get32BitCode(8, 7937))
                .setTimeSyncAccuracy(0).setPhdCurrentWallClockTime(at(NOW - 3_600_000), false);
        // Compared as in the previous test, the hour would have been added; here the stamp comes
        // back unchanged.
        assertEquals(NOW - 600_000, measured.getCorrectedTimeStamp(mds).getEpoch());
        // Such a clock needs no coincident time stamp: every Observation sent is a coded measurement.
        File file = File.createTempFile("filters", ".json");
        // Every Observation must have a code element, and the assertion message prints the one
        // that fails.
        for (JsonObject observation : resources(bundles(new DuplicateFilterService(file), null, mds).get(0), "Observation")) {
            assertTrue(observation.toString(), observation.get("code") != null);
        }
    }

    @Test
    public void enumerationsAndSourceReferencesBecomeObservations() throws Exception {
        // Partition 128 codes: 128 × 65536 + 22000 = 8410608, and with term 29236, 8417844.
        long status = Mdc.get32BitCode(128, 22000);
        long location = Mdc.get32BitCode(128, 29236);
        // Bit 0 set; bits 0 and 1 are states; bits 0 to 2 are supported.
        MetricIntermediary bits = MetricIntermediary.createMeasurementIntermediary(status, at(NOW), "b")
                .setEnumEntry(new EnumEntry(0x8000, false, 0xC000, 0xE000)).setHandle(2).setAgentTimeStamp(at(NOW - 60_000));
        // Source handle 1 is the pulse's handle, so this metric should gain a derivedFrom
        // reference to the pulse Observation's fullUrl.
        MetricIntermediary text = MetricIntermediary.createMeasurementIntermediary(location, at(NOW), "t")
                .setEnumEntry(new EnumEntry("finger")).setHandle(3).addSourceHandleRef(1).setAgentTimeStamp(at(NOW - 60_000));
        File file = File.createTempFile("filters", ".json");
        // pulse(1, null) has no agent time stamp, so it is stamped with the reception time.
        FhirSendPackage bundle = bundles(new DuplicateFilterService(file), null, mds(pulse(1, null), bits, text)).get(0);

        List<JsonObject> observations = resources(bundle, "Observation");
        // Indexes 2 and 3 depend on the bundle's Observation order, with the bits and text metrics
        // after the pulse.
        JsonObject bitsObservation = observations.get(2);
        List<String> states = bitsObservation.get("component").asArray().values().stream()
                .map(c -> c.asObject().get("code").asObject().get("coding").asArray().get(0).asObject().getString("code", "") + "="
                        + c.asObject().get("valueCodeableConcept").asObject().get("coding").asArray().get(0).asObject().getString("code", ""))
                .collect(Collectors.toList());
        // Only state bits 0 and 1 become components, each coded as metric code, dot and bit
        // number, with Y for set and N for clear. Bit 2 is supported but is not a state, so it
        // gets no component.
        assertEquals(List.of(status + ".0=Y", status + ".1=N"), states);

        JsonObject textObservation = observations.get(3);
        // With no active patient the identifier holds U and the v2-0004 system. The regex strips
        // the trailing run of digits and dots, so only the fixed part is compared.
        assertEquals("0011223344556677-U-http://terminology.hl7.org/CodeSystem/v2-0004-" + location + "-finger-",
                textObservation.get("identifier").asArray().get(0).asObject().getString("value", "").replaceAll("[0-9.]+$", ""));
        // The pulse entry is the one with a code whose JSON contains the quoted code 149546, and
        // its fullUrl is taken.
        String pulseUrl = entries(bundle).stream().filter(e -> e.get("resource").asObject().get("code") != null
                && e.get("resource").asObject().toString().contains("\"" + PULSE + "\"")).findFirst().get().getString("fullUrl", "");
        // Matches the quoted URL anywhere in derivedFrom's JSON rather than walking its structure.
        assertTrue(textObservation.get("derivedFrom").toString().contains("\"" + pulseUrl + "\""));
    }
}
