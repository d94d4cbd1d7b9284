/*
 * Turns the measurements of one sensor, held in an MdsIntermediary, into FHIR transaction bundles,
 * one per patient. Metrics are grouped by patient identity, and a DuplicateFilter is fetched or
 * created per patient, device and server. Patient and Device entries are added only when that
 * filter lacks their ids, ObservationCreator adds observations, and then every entry gets a POST
 * request, conditional where an identifier allows it. Bundle building is serialized per creator
 * instance and duplicate-filter lookup across all instances. Each non-empty bundle comes back as a
 * FhirSendPackage.
 */
package com.lanlalor.codephg.inter;

import com.lanlalor.codephg.audit.AuditEvent;
import com.lanlalor.codephg.audit.AuditService;
import com.lanlalor.codephg.fhir.Bundle;
import com.lanlalor.codephg.fhir.Device;
import com.lanlalor.codephg.fhir.Entry;
import com.lanlalor.codephg.fhir.FhirConstants;
import com.lanlalor.codephg.fhir.Identifier;
import com.lanlalor.codephg.fhir.Observation;
import com.lanlalor.codephg.fhir.Patient;
import com.lanlalor.codephg.fhir.Request;
import com.lanlalor.codephg.fhir.Resource;
import com.eclipsesource.json.WriterConfig;
import com.lanlalor.codephg.patient.PatientIdentity;
import com.lanlalor.codephg.patient.PatientIdentityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that coordinates the creation of a Bundle resource.
 */
public class FhirBundleCreator {

    /**
     * Static, so duplicate-filter lookups and creations are serialized across every
     * FhirBundleCreator rather than within one; two creators therefore cannot both miss the same
     * key and each add a filter.
     */
    private static final Object duplicateFilterLock = new Object();
    /**
     * Per-instance lock held for all of generateFhirBundle, so one creator builds one set of
     * bundles at a time; getDuplicateFilter takes duplicateFilterLock inside it, giving a fixed
     * order of this lock first and the static one second.
     */
    private final Object pidMapLock = new Object();

    private DuplicateFilterService duplicateFilterService;

    private PatientIdentityService patientIdentityService;
    
    private AuditService auditService;

    /**
     * The constructor.
     *
     * @param duplicateFilterService - A {@link DuplicateFilterService} object fulfilled.
     * @param patientIdentityService - A {@link PatientIdentityService} object fulfilled.
     * @param auditService - An {@link AuditService} object fulfilled.
     * @throws IllegalArgumentException If any of the parameters are null
     */
    public FhirBundleCreator(DuplicateFilterService duplicateFilterService,
                             PatientIdentityService patientIdentityService, AuditService auditService)
            throws IllegalArgumentException {
        if (patientIdentityService == null) {
            throw new IllegalArgumentException("PatientIdentityService is null");
        }
        if (duplicateFilterService == null) {
            throw new IllegalArgumentException("The DuplicateFilterService is null");
        }
        if (auditService == null) {
            throw new IllegalArgumentException("The AuditService is null");
        }
        this.duplicateFilterService = duplicateFilterService;
        this.patientIdentityService = patientIdentityService;
        this.auditService = auditService;
    }

    /**
     * Creates FHIR bundle resources that can be persisted on a FHIR server.
     *
     * @param mdsIn A MdsIntermediary object with measurements that need to be packaged as the body
     *              for the HTTP request.
     * @param serverUrl the url using in the duplicate filter tracking
     * @param patientLogicalId if present, (non-null and not empty), only a single FHIR bundle
     *                         will be created that includes <b>all</b> the measurements and
     *                         it's lifetime will be tracked by this parameter instead of looking up the
     *                         patient with {@link PatientIdentityService}.
     * @return the send packages, one per patient that has new measurements.
     * @throws IllegalArgumentException If mdsIn is null
     */
    public List<FhirSendPackage> createFhirBundleForFhirServer(MdsIntermediary mdsIn,
                                                               String serverUrl,
                                                               String patientLogicalId)
            throws IllegalArgumentException {
        // Only mdsIn is checked; a null patientLogicalId becomes an empty string, which
        // generateFhirBundle treats as absent, and the work is done on a new MdsIntermediary built
        // from the input rather than on mdsIn itself.
        if (mdsIn == null) {
            throw new IllegalArgumentException("MdsIntermediary is null");
        }
        return generateFhirBundle(new MdsIntermediary(mdsIn), serverUrl,
                patientLogicalId == null ? "" : patientLogicalId);
    }

    /*
      The resources will be persisted according to conditional creates semantics.  See the FHIR specification for
      details.
    */
    private List<FhirSendPackage> generateFhirBundle(
            MdsIntermediary mds, String serverUrl, String patientLogicalId) {
        List<FhirSendPackage> fhirSendPackages = new ArrayList<>();
        synchronized (pidMapLock) {
            // With a patient logical id every metric lands under the null key, so exactly one
            // bundle is built; otherwise there is one bundle per distinct identity the service
            // returns.
            Map<PatientIdentity, List<MetricIntermediary>> patIdentities = createMetricIntermediariesPerPid(mds, patientLogicalId);
            // The map is empty only when the input has no metrics, and then an empty list is
            // returned without any audit entry.
            if (patIdentities.isEmpty()) {
                return fhirSendPackages;
            }
            // HashMap iteration order is unspecified, so the order of the returned packages does
            // not follow the order of the metrics.
            for (PatientIdentity pid : patIdentities.keySet()) {  // one bundle per patient
                List<MetricIntermediary> metrics = patIdentities.get(pid);
                Identifier patIdentifier = PatientCreator.createIdentifier(pid);
                // The urn:oid: and urn:uuid: prefixes are stripped, so the bare system goes into
                // the audit entry and the filter tag; the prefix is restored further down from the
                // institution id type.
                patIdentifier.setSystem(patIdentifier.getSystem().replace("urn:oid:", "")
                .replace("urn:uuid:", ""));
                // audit log the measurements by patient.
                String institutionIdType = pid == null ? "" : pid.getIdentifier().getInstitutionIdType();
                // Each patient's audit entry carries the ids of all measurements in the input, not
                // only that patient's.
                auditService.logEvent(new AuditEvent.Builder("MeasurementsAssigned",
                        mds.getMeasurementIds())
                        .addAttribute("institutionIdType", institutionIdType)
                        .addAttribute("institutionId", patIdentifier.getSystem())
                        .addAttribute("patientId", patIdentifier.getValue()).build());
                Bundle fhirBundle = new Bundle();
                fhirBundle.setType(FhirConstants.Transaction.TRANSACTION);
                fhirBundle.setLogicalId(String.valueOf(System.currentTimeMillis()));

                // If the patientLogicalId passed in is present, use it as the duplicateFilter tracker,
                // otherwise use the patient identifier value + identifier system.
                String duplicateFilterPatientTag =  patIdentifier.getValue() + "." + patIdentifier.getSystem();
                if (patientLogicalId != null && !patientLogicalId.isEmpty()) {
                    duplicateFilterPatientTag = patientLogicalId;
                }
                // The device part is systemId.bluetoothAddress, and getDuplicateFilter joins it
                // with the tag and server URL to form the lookup key.
                DuplicateFilter duplicateFilter = getDuplicateFilter(
                        serverUrl,
                        mds.getSystemId() + "." + mds.getBluetoothAddress(),
                        duplicateFilterPatientTag);
                String patientId = "";
                // An empty stored patient id means this patient has not gone through this filter
                // yet, so a Patient resource is added and its logical id referenced; otherwise the
                // stored id is reused and no Patient entry is added.
                if (duplicateFilter.getPatientId().isEmpty()) {
                    PatientCreator patientCreator = new PatientCreator(pid);
                    Patient p = patientCreator.getPatient();
                    Entry entry = Entry.createEntryWithJustResource(p);
                    fhirBundle.addEntry(entry);
                    patientId = p.getLogicalId();
                } else {
                    patientId = duplicateFilter.getPatientId();
                }
                String phgDeviceId = "";
                // Same rule for the gateway Device, built from the PHG fields.
                if (duplicateFilter.getPhgDeviceId().isEmpty()) {
                    PhgDeviceCreator phgDeviceCreator = new PhgDeviceCreator(mds.getPhgFields());
                    Device phgDevice = phgDeviceCreator.getDevice();
                    Entry entry = Entry.createEntryWithJustResource(phgDevice);
                    fhirBundle.addEntry(entry);
                    phgDeviceId = phgDevice.getLogicalId();
                } else {
                    phgDeviceId = duplicateFilter.getPhgDeviceId();
                }
                String sensorDeviceId = "";
                // Same rule again for the sensor Device, built from the whole MdsIntermediary.
                if (duplicateFilter.getPhdDeviceId().isEmpty()) {
                    SensorDeviceCreator sensorDeviceCreator = new SensorDeviceCreator(mds);
                    Device sensorDevice = sensorDeviceCreator.getDevice();
                    Entry entry = Entry.createEntryWithJustResource(sensorDevice);
                    fhirBundle.addEntry(entry);
                    sensorDeviceId = sensorDevice.getLogicalId();
                } else {
                    sensorDeviceId = duplicateFilter.getPhdDeviceId();
                }

                ObservationInfo info = new ObservationInfo();
                // Bare ids become relative references, so 123 becomes Patient/123, while ids
                // containing urn:oid are kept as they are; the two Device ids below follow the
                // same rule.
                if (patientId != null) {
                    if (!patientId.contains("urn:oid")) {
                        patientId = "Patient/" + patientId;
                    }
                    info.patientLogicalId = patientId;
                }
                if (phgDeviceId != null) {
                    if (!phgDeviceId.contains("urn:oid")) {
                        phgDeviceId = "Device/" + phgDeviceId;
                    }
                    info.phgLogicalId = phgDeviceId;
                }
                if (sensorDeviceId != null) {
                    if (!sensorDeviceId.contains("urn:oid")) {
                        sensorDeviceId = "Device/" + sensorDeviceId;
                    }
                    info.phdLogicalId = sensorDeviceId;
                }
                // This identifier is combined with patient identifier to form a unique ID
                String systemPrefix = "";
                // Restores the prefix stripped above: ISO gives urn:oid: and GUID gives urn:uuid:,
                // case ignored, while any other type or a null pid gives none. With value 42,
                // system 1.2.3 and type ISO, the patient identifier becomes 42-urn:oid:1.2.3.
                if (institutionIdType.equalsIgnoreCase("ISO")) {
                    systemPrefix = "urn:oid:";
                } else if (institutionIdType.equalsIgnoreCase("GUID")) {
                    systemPrefix = "urn:uuid:";
                }
                String patientSystem = systemPrefix +  patIdentifier.getSystem();
                info.patientIdentifier = patIdentifier.getValue() + "-" + patientSystem;
                String sensorDeviceIdentifier;
                // Removing the colons turns a six-byte colon-separated address into twelve hex
                // digits; a null or empty address falls back to twelve zeros.
                if (mds.getBluetoothAddress() != null && !mds.getBluetoothAddress().isEmpty()) {
                    sensorDeviceIdentifier = mds.getBluetoothAddress().replace(":", "");
                } else {
                    sensorDeviceIdentifier = "000000000000";
                }
                // if there is a system id, use that instead
                if (!mds.getSystemId().equals("000000000000")) {
                    sensorDeviceIdentifier = mds.getSystemId();
                }
                info.phdDeviceIdentifier = sensorDeviceIdentifier;
                ObservationCreator observationCreator =
                        new ObservationCreator(fhirBundle, mds, info, metrics,
                            duplicateFilter);
                // ObservationCreator receives the bundle, the references in info and the duplicate
                // filter; a count of zero means it produced no new measurements for this patient.
                int measurementCount = observationCreator.getMeasurementCount();
                // A discarded bundle is never returned, even though Patient or Device entries may
                // already have been added to it.
                if (measurementCount == 0) {
                    // since there were no new measurements at all, discard this entire bundle.
                    auditService.logEvent(new AuditEvent.Builder(
                            "MeasurementsDiscarded",
                            mds.getMeasurementIds())
                            .addAttribute("reason", "Duplicate").build());
                } else {
                    // iterate through all possible resources that are idempotent and apply a conditional create
                    // flag where appropriate.
                    for (Entry entry : fhirBundle.getEntries()) {
                        Resource resource = entry.getResource();
                        // Three cases follow: coincident time stamp Observations get a plain POST,
                        // other Observations get a conditional POST keyed on their first
                        // identifier when they have any, and Patient and Device entries get a
                        // conditional POST keyed on system|value.
                        boolean isObservation = resource.getResourceType()
                                .equals("Observation");
                        boolean coincidentFlag = false;
                        if (isObservation) {
                            // Only the first profile listed in the resource's meta decides whether
                            // it is the coincident time stamp observation.
                            coincidentFlag = entry.getResource().getMeta().getProfile().get(0)
                                    .equals("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCoincidentTimeStampObservation");
                        }
                        if (isObservation && !coincidentFlag) {
                            // set as conditional create resource
                            Observation observation = (Observation) entry.getResource();
                            if (observation.getIdentifiers() != null) {
                                Request request = new Request();
                                // Backslash is escaped first, then $, comma and |, so the
                                // backslashes added for the later characters are not doubled
                                // again; for example a|b,c becomes a\|b\,c. Only the first
                                // identifier's value is used, with no system part.
                                String patIdSystem = observation.getIdentifiers().get(0).getValue()
                                        .replace("\\", "\\\\")
                                        .replace("$", "\\$")
                                        .replace(",", "\\,")
                                        .replace("|", "\\|");
                                request.setMethod(FhirConstants.HttpVerb.POST);
                                request.setUrl("Observation");
                                request.setIfNoneExist("identifier=" + patIdSystem);
                                entry.setRequest(request);
                            } else {
                                // An Observation without identifiers has nothing to match on, so
                                // it is posted unconditionally.
                                Request request = new Request();
                                request.setMethod(FhirConstants.HttpVerb.POST);
                                request.setUrl(entry.getResource().getResourceType());
                                entry.setRequest(request);
                            }
                        } else if (coincidentFlag) {
                            Request request = new Request();
                            request.setMethod(FhirConstants.HttpVerb.POST);
                            request.setUrl(entry.getResource().getResourceType());
                            entry.setRequest(request);
                        } else {
                            // For any resource type other than Patient or Device, resourceType
                            // stays empty and no request is set in this branch.
                            String resourceType = "";
                            Identifier nonObservationIdentifier = null;
                            if (resource.getResourceType().equals("Patient")) {
                                if(((Patient) resource).getIdentifiers() == null) {
                                    // A Patient or Device without identifiers ends the whole call
                                    // with an exception, because its conditional create needs an
                                    // identifier to match on.
                                    throw new IllegalArgumentException("No identifier in Patient resource using Conditional create");
                                }
                                nonObservationIdentifier = ((Patient) resource).getIdentifiers().get(0);
                                resourceType = "Patient";
                            } else if (resource.getResourceType().equals("Device")) {
                                if(((Device) resource).getIdentifiers() == null) {
                                    throw new IllegalArgumentException("No identifier in Device resource using Conditional create");
                                }
                                nonObservationIdentifier = ((Device) resource).getIdentifiers().get(0);
                                resourceType = "Device";
                            }
                            if (nonObservationIdentifier != null) {
                                String system = nonObservationIdentifier.getSystem();
                                String value = nonObservationIdentifier.getValue();
                                if (system != null) {
                                    system = system.replace("\\", "\\\\")
                                            .replace("$", "\\$")
                                            .replace(",", "\\,")
                                            .replace("|", "\\|");
                                }
                                if (value != null) {
                                    value = value.replace("\\", "\\\\")
                                            .replace("$", "\\$")
                                            .replace(",", "\\,")
                                            .replace("|", "\\|");
                                }
                                Request request = new Request();
                                request.setMethod(FhirConstants.HttpVerb.POST);
                                request.setUrl(resourceType);
                                // Example: system 1.2.3 and value 42 give identifier=1.2.3|42; by
                                // string concatenation, a null system or value appears as the text
                                // null.
                                String ifNoneExist = "identifier=" + system + "|" + value;
                                request.setIfNoneExist(ifNoneExist);
                                entry.setRequest(request);
                            }
                        }
                        // POSTed entries carry their logical id as the full url instead
                        if (entry.getRequest().getMethod().equals(FhirConstants.HttpVerb.POST.text)) {
                            // After copying the logical id into fullUrl it is cleared on the
                            // resource, so the serialized resource body carries no id of its own.
                            entry.setFullUrl(entry.getResource().getLogicalId());
                            entry.getResource().setLogicalId(null);
                        }
                    }
                    // The bundle is serialized as minimal JSON, and the package keeps the same
                    // DuplicateFilter instance used while building it, plus every measurement id
                    // of the input.
                    fhirSendPackages.add(new FhirSendPackage(
                            fhirBundle.serialize(WriterConfig.MINIMAL), duplicateFilter, mds.getMeasurementIds()));
                }
            }
        }
        return fhirSendPackages;
    }

    /**
     * Groups metrics by the identity patientIdentityService returns for the system id, Bluetooth
     * address and each metric's person id; metrics share a list only when their identities are
     * equal under equals and hashCode. A non-empty patientLogicalId skips the lookup and files
     * everything under the null key, which HashMap accepts.
     */
    private Map<PatientIdentity, List<MetricIntermediary>>
    createMetricIntermediariesPerPid(MdsIntermediary mds, String patientLogicalId) {
        Map<PatientIdentity, List<MetricIntermediary>> patIdentities = new HashMap<>();
        for (MetricIntermediary mi : mds.getMetricIntermediaryList()) {
            PatientIdentity pid = null;
            if (patientLogicalId ==  null || patientLogicalId.isEmpty()) {
                int pidNbr = mi.getPersonId();
                pid = patientIdentityService.getPatient(mds.getSystemId(),
                        mds.getBluetoothAddress(), pidNbr);
            }
            List<MetricIntermediary> metricsPerPid = patIdentities.get(pid);
            if (metricsPerPid == null) {
                metricsPerPid = new ArrayList<>();
            } else {
                metricsPerPid = patIdentities.get(pid);
            }
            metricsPerPid.add(mi);
            // put also runs for an existing list, where it just replaces the list with itself.
            patIdentities.put(pid, metricsPerPid);
        }
        return patIdentities;
    }

    private DuplicateFilter getDuplicateFilter(String serverUrl,
                                               String deviceId,
                                               String patientId) {
        DuplicateFilter duplicateFilter;
        synchronized (duplicateFilterLock) {
            duplicateFilter = duplicateFilterService
                    .getDuplicateFilter(patientId + deviceId + serverUrl);
            if (duplicateFilter == null) {
                duplicateFilter = new DuplicateFilter(patientId, deviceId, serverUrl);
                duplicateFilterService.addDuplicateFilter(duplicateFilter);
            }
        }
        return duplicateFilter;
    }

}
