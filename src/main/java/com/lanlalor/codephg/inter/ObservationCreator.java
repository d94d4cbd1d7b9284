/*
 * Turns a list of decoded metric intermediaries into FHIR Observation resources during
 * construction, and appends each one as an entry to a shared Bundle. The constructor walks the
 * metrics once and drops any that the DuplicateFilter marks as already seen. It dispatches each
 * remaining metric by kind to a handler. The handler builds the observation through
 * doCommonNonCompounds or createCommonElements, sets a value or a data-absent reason, composes a
 * business identifier, and adds facets, source-handle references and supplemental types. Instance
 * state carried across metrics ties the handlers together, so metrics must be processed in list
 * order: logical-id counters, the handle-to-logical-id map, the identifier flag, the time string
 * and the coincident time stamp status. Static helpers map measurement status bits, special float
 * values and unit codes onto FHIR data types.
 */
package com.lanlalor.codephg.inter;

import com.lanlalor.codephg.fhir.Asn1ToHL7;
import com.lanlalor.codephg.fhir.Bundle;
import com.lanlalor.codephg.fhir.CodeableConcept;
import com.lanlalor.codephg.fhir.Coding;
import com.lanlalor.codephg.fhir.Component;
import com.lanlalor.codephg.fhir.DateTime;
import com.lanlalor.codephg.fhir.Entry;
import com.lanlalor.codephg.fhir.FhirConstants;
import com.lanlalor.codephg.fhir.Identifier;
import com.lanlalor.codephg.fhir.Meta;
import com.lanlalor.codephg.fhir.Observation;
import com.lanlalor.codephg.fhir.Period;
import com.lanlalor.codephg.fhir.Quantity;
import com.lanlalor.codephg.fhir.Range;
import com.lanlalor.codephg.fhir.Reference;
import com.lanlalor.codephg.fhir.SampledData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObservationCreator {
    /**
     * Joins the pieces of composed identifier values; a dash is also written literally in several
     * places, so changing this alone does not change every separator.
     */
    private static final String SEPARATOR = "-";
    /**
     * Bundle received from the caller; every observation and coincident time stamp observation is
     * appended to it, and getBundle returns this same instance.
     */
    private Bundle bundle;
    /**
     * Suffix of the urn:oid logical id for the observation about to be built; each handler
     * overwrites it just before createCommonElements reads it.
     */
    private String idIndexString = "1.0.";
    /**
     * Counts compound observations; the first gives logical id urn:oid:1.0.1, the second
     * urn:oid:1.0.2.
     */
    private int channel = 0;
    private int metric = 0;
    /**
     * Number of non-duplicate metrics that are not MDS measurements, read through
     * getMeasurementCount; it counts metrics, not bundle entries.
     */
    private int measurmentObsCount = 0;
    /**
     * Logical id of the latest observation made here for each metric handle
     */
    private final Map<Integer, String> handleLogicalIds = new HashMap<>();
    /**
     * True while the current metric is to carry a business identifier. It is set from the metric's
     * time flags in the loop and cleared by createCommonElements when no time string applies. Each
     * handler checks it after that call.
     */
    private boolean needsIdentifier = false;
    /**
     * Time part appended to identifiers. It is overwritten only when createCommonElements picks a
     * time branch, which is also the only case in which needsIdentifier stays true, so a value
     * from an earlier metric never reaches an identifier.
     */
    private String timeIdentifier = "";
    /**
     * Logical id of the latest coincident time stamp observation, or null when none was created;
     * in that case measurements get no derivedFrom link to it.
     */
    private String coincidentTimeStampLogicalId = "";
    /**
     * Set once a coincident time stamp observation has been attempted; a date-time adjustment
     * metric clears it so the next measurement using its own time triggers a new one.
     */
    private boolean coincidentTimeStampDone = false;
    /**
     * False when the current metric carries any of its own time stamps; createCommonElements then
     * checks the MDS time support and links the coincident time stamp observation.
     */
    private boolean usesPhgTime = true;
    /**
     * Logical ids and identifiers of the PHG, PHD and patient, copied into every observation.
     */
    private ObservationInfo obsInfo;


    /**
     * MDS state read for time support, current times and tick resolution; it is written when a
     * time fault is detected or a date-time adjustment arrives.
     */
    private MdsIntermediary mds;

    /**
     * All observations are built here, so a constructed instance already holds the filled bundle.
     * An IllegalArgumentException from an unresolved Source-Handle-Reference stops processing at
     * that metric, and entries added before it stay in the caller's bundle.
     */
    ObservationCreator(Bundle bundle, MdsIntermediary mds, ObservationInfo obsInfo, List<MetricIntermediary> metrList, DuplicateFilter dupFilter) throws IllegalArgumentException {
        super();
        this.obsInfo = obsInfo;
        this.mds = mds;
        observationCreator(bundle, mds, metrList, dupFilter);
    }

    /**
     * List order matters: a Source-Handle-Reference can resolve only to a metric earlier in the
     * list, and a date-time adjustment affects only the metrics after it.
     */
    private void observationCreator(Bundle bundle, MdsIntermediary mds, List<MetricIntermediary> metrList,  DuplicateFilter dupFilter) {
        this.bundle = bundle;
        for (MetricIntermediary metr : metrList) {
            if (checkForDuplicate(metr, dupFilter)) {
                continue;   // duplicate
            }

            // Both flags are reset for every metric because they are instance fields that the
            // previous metric may have changed.
            needsIdentifier = false;
            usesPhgTime = true;   // a measurement needs a coincident time stamp observation when it does not use the PHG time
            if (metr.isUsesAbsoluteTime() || metr.isUsesBaseOffsetTime() || metr.isUsesRelativeTime() || metr.isUsesHiResRelativeTime()) {
                this.needsIdentifier = true;
                usesPhgTime = false;   //used to set up for coincident Observation
            }
            // Counted before dispatch, so a metric that ends in the date-time adjustment branch,
            // or matches no branch, is still counted unless it is an MDS measurement.
            measurmentObsCount = metr.isMdsMeasurement() ? measurmentObsCount : measurmentObsCount + 1;


            // Compound numeric is tested before numeric, so a metric reporting both is built as a
            // compound observation only.
            if (metr.isCompoundNumeric()) {
                handleCompoundObservations(metr);
            } else if (metr.isNumeric()) {
                handleNumericObservations(metr);
            } else if (metr.isRtsa()) {
                handleRtsaObservations(metr);
            } else if (metr.isEnumeration()) {
                if (metr.getEnumEntry().isCodedEnum()) {
                    handleEnumOidObservations(metr);
                } else if (metr.getEnumEntry().isStringEnum()) {
                    handleEnumStringObservations(metr);
                } else {
                    handleEnumBITs(metr);
                }
            } else if (metr.isHasDateTimeAdjustment()) {//record a change in the time stamp

                // A date-time adjustment produces no observation; it only updates MDS time state
                // for the metrics that follow.
                if (coincidentTimeStampDone && !mds.isHasTimeFault()) {
                    coincidentTimeStampDone = false;   // re-set so as to get coincidental time started
                }

                // The value 0x7FFFFFFFFFFF is not applied as an adjustment. It marks the MDS as
                // having a time fault, which sends later metrics into the time-fault branches of
                // createCommonElements.
                if (metr.getDateTimeAdjustment() != 0x7FFFFFFFFFFFL) {
                    mds.setAdjustedAgentCurrentTime(metr.getDateTimeAdjustment());
                } else {
                    mds.setHasTimefault();
                }
            }
        }
    }

    /**
     * Builds one observation whose components hold every compound entry. With a valid status the
     * identifier gains each entry's value and unit code; with an invalid status it gains the
     * data-absent reason code instead.
     */
    private void handleCompoundObservations(MetricIntermediary metricI) {
        // The counter is advanced before the id is built, so the first compound observation gets
        // urn:oid:1.0.1.
        this.channel++;
        //make id from oid and counts
        idIndexString = "1.0." + channel;
        Observation obs = this.createCommonElements(metricI.getMeasurementTypeCode(), metricI);
        // Meta is set before getDataAbsentReason, which adds test or demo security labels only
        // when the observation already has meta.
        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCompoundNumericObservation");
        obs.setMeta(meta);


        // Passing the observation rather than a component puts interpretation codes from the
        // status on the observation itself.
        CodeableConcept dfr = getDataAbsentReason(metricI.getMeasurementStatus(), obs, null); //data absent reason
        if (dfr == null) {
            //Data valid: add components
            StringBuilder sb = new StringBuilder();
            for (CompoundEntry ce : metricI.getCompoundEntries()) {
                // Each entry contributes its value and a separator, then its unit code and a
                // separator when it has units; for entry A with units 7 and entry B without units
                // the builder holds "A-7-B-".
                sb.append(ce.getValue().toPcd01String()).append(SEPARATOR);
                if (ce.isHasUnits()) {
                    sb.append(String.valueOf(ce.getUnitCode32())).append(SEPARATOR);
                }
                // Each entry's own status is checked inside createComponentForMderFloat, so one
                // entry can carry a data-absent reason while the others carry values.
                obs.addComponent(createComponentForMderFloat(ce.getType(), ce.getStatus(), ce.getUnitCode32(), ce.getValue()));
            }

            //      Identifier.value = id + mder float values + units + timestamp from measurement metadata
            String idString = sb.toString();
            if (needsIdentifier) {
                // The trailing separator is dropped before joining, so "A-7-B-" is appended as
                // "A-7-B" after the base identifier, which already ends with a separator.
                String newIdString = obs.getIdentifiers().get(0).getValue() + idString.substring(0, idString.length() - 1);
                if (!timeIdentifier.isEmpty()) {
                    newIdString += ("-" + timeIdentifier);
                }
                obs.getIdentifiers().get(0).setValue(newIdString);
            }

        } else {
            //Data invalid: no components
            obs.setDataAbsentReason(dfr);
            if (needsIdentifier) {
                // The data-absent reason code follows the base identifier directly, without
                // another separator.
                String idString = obs.getIdentifiers().get(0).getValue() + dfr.getCodings().get(0).getCode();
                if (!timeIdentifier.isEmpty()) {
                    idString += ("-" + timeIdentifier);
                }
                obs.getIdentifiers().get(0).setValue(idString);
            }
        }

        // ----------------------- FACETS and Source-Handle-Ref Description Attributes AND Supplemental Types -------------
        this.handleFacetsAndSourceHandleRef(metricI, obs);

        // The coincident time stamp observation, if one was made, was added inside
        // createCommonElements, so it precedes this entry in the bundle.
        Entry entry = new Entry();
        entry.setResource(obs);
        bundle.addEntry(entry);

    }  //handleCompoundObservations()

    /**
     * Builds a numeric observation. A valid status yields a quantity value or a special-value
     * data-absent reason; an invalid status yields the status's data-absent reason. The identifier
     * gets the value and unit or the reason code.
     */
    private void handleNumericObservations(MetricIntermediary metricI) {
        Observation obs = this.doCommonNonCompounds(metricI);
        //specific obs attributes
        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdNumericObservation");
        obs.setMeta(meta);


        CodeableConcept dfr = getDataAbsentReason(metricI.getMeasurementStatus(), obs, null);
        String idString = "";
        // The base identifier exists only when createCommonElements kept needsIdentifier, so it is
        // read only then.
        if (needsIdentifier) {
            idString = obs.getIdentifiers().get(0).getValue();
        }
        if (dfr != null) {
            obs.setDataAbsentReason(dfr);
            if (needsIdentifier) {
                idString += (dfr.getCodings().get(0).getCode());  // no separator, just the DAR code
            }
        } else {
            // A valid status can still come with a special float such as NaN or infinity, which
            // becomes a data-absent reason instead of a value.
            CodeableConcept dar = checkSpecialValue(metricI.getNumericEntry().getValue());
            if (dar != null) {
                obs.setDataAbsentReason(dar);
            } else if (metricI.getNumericEntry().getUnitCode32() != 268992L) {
                obs.setValue(createQuantityForMderFloat(metricI.getNumericEntry().getValue(), metricI.getNumericEntry().getUnitCode32()));
            } else {
                // value is in ticks: convert to microseconds using the device tick resolution
                long mantissa = mds.getTickResolution().getMantissa();
                // Rounded integer division by the tick resolution mantissa: with a value mantissa
                // of 5 and a resolution mantissa of 8, (5 × 1,000,000 + 4) / 8 gives 625000. A
                // resolution mantissa of 0 would throw ArithmeticException.
                long mantMicroSec = (metricI.getNumericEntry().getValue().getMantissa() * 1_000_000L + mantissa / 2) / mantissa;
                // The rescaled value is stored with exponent 0 and the fixed unit code from
                // partition 4, code 2195, replacing the original unit.
                obs.setValue(createQuantityForMderFloat(new MderFloat(0, mantMicroSec, MderFloat.MderFloatType.FLOAT), Mdc.get32BitCode(4, 2195)));
            }

            // Only the low 16 bits of the original unit code go into the identifier, even when the
            // value was rescaled; unit code 0x00041234 contributes 4660. Without units, mult stays
            // empty and the identifier part ends with a bare separator.
            String mult = "";
            if (metricI.getNumericEntry().isHasUnits()) {
                mult = ((String.valueOf(metricI.getNumericEntry().getUnitCode32() & 0xFFFF)));
            }
            if (needsIdentifier) {
                // This runs on both outcomes of the special-value check, so a NaN value also shows
                // up in the identifier through its PCD-01 string.
                idString += (metricI.getNumericEntry().getValue().toPcd01String() + SEPARATOR + mult);
            }

        }

        // The time string is added last in every handler, so identifiers end with a dash and the
        // time whenever a non-empty time string was chosen.
        if (needsIdentifier) {
            if (!timeIdentifier.isEmpty()) {
                idString += ("-" + timeIdentifier);
            }
            obs.getIdentifiers().get(0).setValue(idString);
        }

        // ----------------------- FACETS and Source-Handle-Ref Description Attributes AND Supplemental Types -------------
        this.handleFacetsAndSourceHandleRef(metricI, obs);
        Entry entry = new Entry();
        entry.setResource(obs);
        bundle.addEntry(entry);

    }

    /**
     * Builds a real-time sample array observation whose value is SampledData; the identifier
     * records sample period, dimensions, the first sample and the unit.
     */
    private void handleRtsaObservations(MetricIntermediary metricI) {
        Observation obs = this.doCommonNonCompounds(metricI);
        //specific obs attributes

        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdRtsaObservation");
        obs.setMeta(meta);

        CodeableConcept dfr = getDataAbsentReason(metricI.getMeasurementStatus(), obs, null);
        String idString = "";
        if (needsIdentifier) {
            idString = obs.getIdentifiers().get(0).getValue();   // the calling code has set the value of the identifier.
        }
        // On an invalid status nothing from the data is appended, so the identifier is the base
        // plus the time string.
        if (dfr != null) {
            obs.setDataAbsentReason(dfr);
        } else {
            // Must run before the identifier lines, which read period and dimensions back from the
            // SampledData it stores.
            this.addSampledDataToObservation(obs, metricI.getRtsaEntry());
            // Only the first sample goes into the identifier, not the whole array; with period
            // string P, dimensions 1 and first sample 12 it adds "P-1-12".
            idString += obs.getValueSampledData().getPeriod().toPcd01String() + SEPARATOR + obs.getValueSampledData().getDimensions() + SEPARATOR;
            idString += metricI.getRtsaEntry().getRtsa().get(0);

            if (metricI.getRtsaEntry().isHasUnits()) {
                // The cast keeps the low 16 bits of the unit code as an int, as the numeric
                // handler does.
                idString += (SEPARATOR + (int) (metricI.getRtsaEntry().getUnitCode() & 0xFFFF));
            }
        }

        if (needsIdentifier) {
            if (!timeIdentifier.isEmpty()) {
                idString += ("-" + timeIdentifier);
            }
            obs.getIdentifiers().get(0).setValue(idString);
        }


        // ----------------------- FACETS and Source-Handle-Ref Description Attributes AND Supplemental Types -------------
        this.handleFacetsAndSourceHandleRef(metricI, obs);
        Entry entry = new Entry();
        entry.setResource(obs);
        bundle.addEntry(entry);

    }

    /**
     * Builds a coded enumeration observation whose value is the MDC codeable concept of the
     * reported code; that code, or the data-absent reason code, follows the base identifier.
     */
    private void handleEnumOidObservations(MetricIntermediary metricI) {
        Observation obs = this.doCommonNonCompounds(metricI);
        //specific obs attributes
        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCodedEnumerationObservation");
        obs.setMeta(meta);

        int codeKey = Integer.valueOf(obs.getCode().getCodings().get(0).getCode());

        CodeableConcept dfr = getDataAbsentReason(metricI.getMeasurementStatus(), obs, null);

        String idString = "";
        if (needsIdentifier) {
            idString = obs.getIdentifiers().get(0).getValue();
        }
        if (dfr != null) {
            obs.setDataAbsentReason(dfr);
            idString += (dfr.getCodings().get(0).getCode());  // no separator, just the DAR code
        } else {
            // The identifier part is read back from the codeable concept just set, so it is
            // whatever code string createMdcCodeableConcept produced.
            obs.setValue(CodeableConcept.createMdcCodeableConcept(metricI.getEnumEntry().getCodedEnum()));
            idString += obs.getValueCodeableConcept().getCodings().get(0).getCode();
        }

        if (needsIdentifier) {
            if (!timeIdentifier.isEmpty()) {
                idString += ("-" + timeIdentifier);
            }
            obs.getIdentifiers().get(0).setValue(idString);
        }

        // ----------------------- FACETS and Source-Handle-Ref Description Attributes AND Supplemental Types -------------
        this.handleFacetsAndSourceHandleRef(metricI, obs);
        Entry entry = new Entry();
        entry.setResource(obs);
        bundle.addEntry(entry);
        
       
    }

    /**
     * Builds a string enumeration observation with the string as its value; on an invalid status
     * nothing but the time follows the base identifier.
     */
    private void handleEnumStringObservations(MetricIntermediary metricI) {
        Observation obs = this.doCommonNonCompounds(metricI);
        //specific obs attributes
        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdStringEnumerationObservation");
        obs.setMeta(meta);

        CodeableConcept dfr = getDataAbsentReason(metricI.getMeasurementStatus(), obs, null);
        String idString = needsIdentifier ? obs.getIdentifiers().get(0).getValue() : "";
        if (dfr != null) {
            obs.setDataAbsentReason(dfr);
        } else {
            obs.setValue(metricI.getEnumEntry().getStringEnum());
            // The string is appended directly after the base identifier, with no separator.
            idString += ("" + metricI.getEnumEntry().getStringEnum());
        }

        if (needsIdentifier) {
            if (!timeIdentifier.isEmpty()) {
                idString += ("-" + timeIdentifier);
            }
            obs.getIdentifiers().get(0).setValue(idString);
        }

        // ----------------------- FACETS and Source-Handle-Ref Description Attributes AND Supplemental Types -------------
        this.handleFacetsAndSourceHandleRef(metricI, obs);
        Entry entry = new Entry();
        entry.setResource(obs);
        bundle.addEntry(entry);
    }

    /**
     * Creates a BITS enumeration observation; every reported bit becomes a component.
     * The enumeration is 32 bits wide if isBits32Enum() is true, otherwise 16 bits.
     */
    private void handleEnumBITs(MetricIntermediary metricI) {
        Observation obs = this.doCommonNonCompounds(metricI);
        //specific obs attributes
        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdBitsEnumerationObservation");
        obs.setMeta(meta);
        CodeableConcept dfr = getDataAbsentReason(metricI.getMeasurementStatus(), obs, null);
        String idString = needsIdentifier ? obs.getIdentifiers().get(0).getValue() : "";

        if (dfr != null) {
            obs.setDataAbsentReason(dfr);
            idString += (dfr.getCodings().get(0).getCode());  // no separator, just the DAR code
        } else {
            // Bit i is tested with a mask that starts at the most significant bit, so i = 0 uses
            // 0x8000 in a 16-bit enumeration and bit i uses 0x8000 >>> i.
            int enumSize = metricI.getEnumEntry().isBits32Enum() ? 32 : 16;
            long bitTest = (enumSize == 32) ? 0x80000000L : 0x8000L;
            long enumValue = metricI.getEnumEntry().getBitsEnum();
            // bits are walked from the most significant one down; the test mask is shifted for every bit
            for (int i = 0; i < enumSize; i++) {
                // The vocabulary code for bit i is made from the bit index and the measurement
                // type code and becomes the component code.
                String callCodeStr = Asn1ToHL7.createVocab(i, metricI.getMeasurementTypeCode());
                do {   // a break skips this bit
                    Boolean bitSetting = null;
                    // With type flags present, the flag bit decides bitSetting; when support
                    // capabilities are present too, bits not marked as supported are dropped
                    // first.
                    if (metricI.getEnumEntry().isHasTypeFlags()) {
                        if (metricI.getEnumEntry().isHasSupportCapabilities()) {
                            if ((metricI.getEnumEntry().getSupportCapabilities() & bitTest) == 0) {
                                break;   //capabilities are used, but this bit is not set, so ignore it
                            }
                        }

                        bitSetting = ((metricI.getEnumEntry().getTypeFlags() & bitTest) == bitTest);
                    } else { //No flag bits
                        // Without type flags, the state comes from the ASN.1 table.
                        bitSetting = Asn1ToHL7.getASN1isState(i, metricI.getMeasurementTypeCode());   //may be null
                    }
                    if (bitSetting == null && ((bitTest & enumValue) != bitTest)) {
                        break;   // no state known and the bit is not set - ignore
                    }
                    // A set bit always gives a "Y" component; a clear bit gives an "N" component
                    // only when bitSetting is true, and nothing when it is false or null. For
                    // value 0x8000 in a 16-bit enumeration, bit 0 is "Y" and each other bit
                    // appears only if its bitSetting is true.
                    if ((bitTest & enumValue) == bitTest) {
                        String content = Asn1ToHL7.getASN1Description(true, i, metricI.getMeasurementTypeCode());
                        String display = Asn1ToHL7.getASN1Name(callCodeStr);
                        Component comp = new Component();
                        comp.setCode(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", callCodeStr, display, null));
                        comp.setValue(CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/v2-0136", "Y", null, content));
                        obs.addComponent(comp);
                    } else {
                        if (bitSetting != null) {
                            if (bitSetting) {
                                String content = Asn1ToHL7.getASN1Description(false, i, metricI.getMeasurementTypeCode());
                                String display = Asn1ToHL7.getASN1Name(callCodeStr);
                                Component comp = new Component();
                                comp.setCode(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", callCodeStr, display, null));
                                comp.setValue(CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/v2-0136", "N", null, content));
                                obs.addComponent(comp);
                            }
                        }
                    }
                } while (false);
                // The shift sits after the do-while so a break still moves the mask; without it,
                // mask and bit index would fall out of step for all later bits.
                bitTest = bitTest >>> 1;
            }


            if (needsIdentifier) {
                // The identifier gets the raw enumeration value in decimal; 0x8000 appends
                // "32768".
                idString += enumValue;
            }
        }
        if (needsIdentifier) {
            if (!timeIdentifier.isEmpty()) {
                idString += ("-" + timeIdentifier);
            }
            obs.getIdentifiers().get(0).setValue(idString);
        }
        // ----------------------- FACETS and Source-Handle-Ref Description Attributes AND Supplemental Types -------------
        this.handleFacetsAndSourceHandleRef(metricI, obs);
        Entry entry = new Entry();
        entry.setResource(obs);
        bundle.addEntry(entry);
    }  //handleEnumBITs

    /**
     * All attributes of Observation which are common to non-compound
     * observations: id, identifier, status, category, code, subject, effective,
     * device
     *
     * @param metricI
     * @return
     */
    private Observation doCommonNonCompounds(MetricIntermediary metricI) {
        // The counter is advanced before the id is built, so the first non-compound observation
        // gets urn:oid:1.0.0.1.
        metric++;
        //make id from oid and counts
        idIndexString = "1.0.0." + metric;
        return this.createCommonElements(metricI.getMeasurementTypeCode(), metricI);
    }

    /*Creates all the attributes of Observation which are common to observations: id, identifier, status, category, code, subject
    ,effective, device 
     */
    private Observation createCommonElements(long MeasurementTypeCode, MetricIntermediary metricI) {

        Observation obs = new Observation();

        // The logical id comes from idIndexString, which the calling handler must have set for
        // this metric.
        obs.setLogicalId("urn:oid:" + idIndexString);

        obs.setPhgReference(obsInfo.phgLogicalId);

        obs.setStatus(FhirConstants.ObservationStatus.FINAL);   // from profile
        
        //device    
        Reference ref = new Reference();    //reference to the PHD logical Id
        ref.setReference(obsInfo.phdLogicalId);
        obs.setDevice(ref);
        //patient
        ref = new Reference();
        ref.setReference(obsInfo.patientLogicalId);
        obs.setSubject(ref);

        // The MDC coding is added first, so getCodings().get(0) below and in the enumeration
        // handler reads the MDC code, not the LOINC one.
        CodeableConcept ccAdd = CodeableConcept.createMdcCodeableConcept(MeasurementTypeCode);
        obs.setCode(ccAdd);
        //Loinc vitals
        if (addLoincVitalSign(obs.getCode(), MeasurementTypeCode)) {
            // Only a code that addLoincVitalSign recognises gets the vital-signs category.
            CodeableConcept cAdd2 = CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/observation-category", "vital-signs", "Vital Signs", null);
            obs.addCategory(cAdd2);
        }

        //identifier
        Identifier ident = new Identifier();
        
        String idString = "";        
        if (needsIdentifier) {
            if (!usesPhgTime) {
                // A metric carrying its own time stamp while the MDS reports none of the four time
                // kinds marks the MDS as having a time fault, which also forces the time-fault
                // branches below.
                if (!(mds.isHasAbsoluteTime() || mds.isHasBaseOffsetTime() || mds.isHasHiResRelativeTime() || mds.isHasRelativeTime())) {
                    mds.setHasTimefault();
                }
            }
            // The base identifier is the PHD identifier, the patient identifier and the MDC code,
            // each followed by a separator, such as "D-P-C-", so handlers append their parts
            // directly.
            idString = obsInfo.phdDeviceIdentifier + SEPARATOR + obsInfo.patientIdentifier + SEPARATOR + obs.getCode().getCodings().get(0).getCode() + SEPARATOR;
            // A branch is taken when the MDS has a time fault or the metric's time is earlier than
            // the PHD's current time of the same kind; only the first matching time kind is used.
            if (metricI.isUsesAbsoluteTime() && (mds.isHasTimeFault() || (metricI.getAgentTimeStamp().getEpoch() < this.mds.getPhdCurrentWallClockTime().getEpoch()))) {
                timeIdentifier = metricI.getAgentTimeStamp().getAbsoluteTimeDtmString();                
                if (!timeIdentifier.contains(".")) {
                    // Absolute time strings without a fractional part get ".00", so every absolute
                    // time identifier has one.
                    timeIdentifier += ".00";
                }
                
            } else if (metricI.isUsesBaseOffsetTime() && (mds.isHasTimeFault() || (metricI.getAgentTimeStamp().getEpoch() < this.mds.getPhdCurrentWallClockTime().getEpoch()))) {
                timeIdentifier = metricI.getAgentTimeStamp().getDtmString();
            } else if (metricI.isUsesRelativeTime() && (mds.isHasTimeFault() || (metricI.getAgentRelativeTimeStamp() < this.mds.getPhdCurrentRelativeTime()))) {
                // Relative time goes into the identifier after integer division by 125, so both
                // 1000 and 1100 become "8"; hi-res relative time below is used unchanged.
                timeIdentifier = "" + (metricI.getAgentRelativeTimeStamp()/125L);                
            } else if (metricI.isUsesHiResRelativeTime() && (mds.isHasTimeFault() || (metricI.getAgentRelativeTimeStamp() < this.mds.getPhdCurrentHiResRelativeTime()))){
                timeIdentifier = "" + metricI.getAgentRelativeTimeStamp();               
            } else {
                // When no branch applies the metric gets no identifier, and every handler skips
                // its identifier steps because they test this flag after this method returns.
                this.needsIdentifier = false;
            }
        }
        TimeStruct timeStamp = metricI.getCorrectedTimeStamp(this.mds);

        //measurements not using the PHG time refer to a coincident time stamp observation
        if (!usesPhgTime) {
            // The coincident time stamp observation is made at most once until a date-time
            // adjustment resets the flag, so consecutive measurements share it and refer to it.
            if (!this.coincidentTimeStampDone) {
                CoincidentTimeStampCreator ctsc = new CoincidentTimeStampCreator(this.mds, metricI);
                Observation obsCTS = ctsc.getObservation();
                // A synchronized, accurate PHD clock gives no coincident time stamp observation.
                this.coincidentTimeStampLogicalId = (obsCTS == null) ? null : obsCTS.getLogicalId();
                if (obsCTS != null) {
                    // The coincident time stamp observation gets the same device, subject and PHG
                    // reference as the measurements.
                    ref = new Reference();    //reference to the PHD logical Id
                    ref.setReference(obsInfo.phdLogicalId);
                    obsCTS.setDevice(ref);
                    //patient
                    ref = new Reference();
                    ref.setReference(obsInfo.patientLogicalId);
                    obsCTS.setSubject(ref);
                    obsCTS.setPhgReference(obsInfo.phgLogicalId);
                                
                    //add the observation
                    Entry entry = new Entry();
                    entry.setResource(obsCTS);
                    // Added here, before the calling handler adds the measurement, so it precedes
                    // the first measurement that refers to it.
                    bundle.addEntry(entry);
                }
                // Set even when no observation was produced, so the creator is not asked again for
                // later measurements.
                this.coincidentTimeStampDone = true;
            }
            // Each measurement not using PHG time gets a derivedFrom reference to the latest
            // coincident time stamp observation.
            if (coincidentTimeStampLogicalId != null) {
                ref = new Reference();
                ref.setReference(coincidentTimeStampLogicalId);  //set the reference to the coincident time stamp
                obs.addDerivedFrom(ref);
            }
        }

        //effectivePeriod when a measurement duration is given, otherwise effectiveDateTime
        DateTime timeFAdd = new DateTime();
        timeFAdd.setDateTime(timeStamp);
        if (metricI.isHasFacets() && metricI.getFacets().isHasMeasurementDuration()) {
            Period ftSet = new Period();
            ftSet.setStart(timeFAdd);
            //duration in milliseconds, rounded
            long time = (long) (0.5F + 1000F * Float.parseFloat(metricI.getFacets().getMeasurementDuration().toPcd01String()));
            DateTime timeFAddSE = new DateTime();
            // The end is the start plus the duration in milliseconds, added to the epoch of a
            // TimeStruct built from the time stamp.
            timeFAddSE.setDateTime((new TimeStruct(timeStamp)).addToEpoch(time));
            ftSet.setEnd(timeFAddSE);
            obs.setEffectivePeriod(ftSet);
        } else {
            obs.setEffectiveDateTime(timeFAdd);
        }

        // The base identifier is attached only after the time branches, so the flag here already
        // shows whether one applied; handlers then read and extend it.
        if (this.needsIdentifier) {
            ident.setValue(idString);
            obs.addIdentifier(ident);
        }
        
        return obs;
    }

    /**
     * Builds one component for a float value: MDC code plus any LOINC vital-sign coding, then
     * either the status's data-absent reason, a special-value reason or the quantity.
     */
    private static Component createComponentForMderFloat(long code, int status, long uCd, MderFloat changeVal) {

        Component component = new Component();
        component.setCode(CodeableConcept.createMdcCodeableConcept(code));

        // add LOINC vitals codes

        addLoincVitalSign(component.getCode(), code);

        // Passing the component puts interpretation codes on it rather than on the observation,
        // and no security labels are added.
        CodeableConcept dfr = getDataAbsentReason(status, null, component);
        if (dfr != null) {
            component.setDataAbsentReason(dfr);
        } else {
            CodeableConcept dar = checkSpecialValue(changeVal);
            if (dar != null) {
                component.setDataAbsentReason(dar);
            } else {
                component.setValue(createQuantityForMderFloat(changeVal, uCd));
            }
        }
        return component;
    }

    /**
     * Builds a component whose code comes from partition and code number, holding the long value
     * as a DFLOAT quantity with exponent 0 and the unit code from partition 4.
     */
    private static Component createComponentForLong(int partition, int codeMdc, Integer status, Integer unitCode, Long value) {

        Component component = new Component();
        component.setCode(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(partition, codeMdc)));
        CodeableConcept dfr = getDataAbsentReason(status, null, component);
        if (dfr != null) {
            component.setDataAbsentReason(dfr);
        } else {
            component.setValue(createQuantityForMderFloat(new MderFloat(0, value, MderFloat.MderFloatType.DFLOAT), Mdc.get32BitCode(4, unitCode)));
        }
        return component;
    }

    /**
     *
     * @param valueOID implies that the value itself, being coded, is also an
     * OID == codeableconcept
     * @param status
     * @param valueTypeCode
     * @return
     */
    private static Component createComponentForCode(long valueOID, Integer status, long valueTypeCode) {

        // The first argument becomes the component code and the last one its coded value;
        // handleFacetsAndSourceHandleRef passes the supplemental-types code first and the
        // nomenclature code last.
        Component component = new Component();
        component.setCode(CodeableConcept.createMdcCodeableConcept(valueOID));// of the measurement or setting: type
        CodeableConcept dfr = getDataAbsentReason(status, null, component);
        if (dfr != null) {
            component.setDataAbsentReason(dfr);
        } else {
            component.setValue(createCodedData(valueTypeCode));
        }
        return component;
    }

    /**
     * String-valued component; with status 0, as every caller in this class passes, it always
     * receives the value.
     */
    private static Component createComponentForString(int partition, int codeMdc, Integer status, String value) {
        Component component = new Component();
        component.setCode(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(partition, codeMdc)));
        CodeableConcept dfr = getDataAbsentReason(status, null, component);
        if (dfr != null) {
            component.setDataAbsentReason(dfr);
        } else {
            component.setValue(value);
        }
        return component;
    }

    /**
     * Range component with low and high quantities sharing one unit code; a status that yields a
     * data-absent reason replaces the range.
     */
    private static Component createComponentForRange(long code, Integer status, long unitValue, MderFloat lowValue, MderFloat highValue) {
        Component component = new Component();
        component.setCode(CodeableConcept.createMdcCodeableConcept(code));
        CodeableConcept dfr = getDataAbsentReason(status, null, component);
        if (dfr != null) {
            component.setDataAbsentReason(dfr);
        } else {
            Range range = new Range();
            range.setLow(createQuantityForMderFloat(lowValue, unitValue));
            range.setHigh(createQuantityForMderFloat(highValue, unitValue));
            component.setValue(range);
        }
        return component;
    }

    /**
     * A unit code of 0 means no units: the quantity then has only a value, with no system or code.
     */
    private static Quantity createQuantityForMderFloat(MderFloat mdeFloatVal, long uCd) {
        Quantity qty = new Quantity();
        qty.setValue(mdeFloatVal);
        if (uCd != 0) {
            handleUnits(uCd, qty);
        }
        return qty;
    }

    private static CodeableConcept createCodedData(long codeValue) {
        return CodeableConcept.createMdcCodeableConcept(codeValue);
    }

    /**
     * Samples are written space-separated, so [3, 5, 7] becomes "3 5 7" once the last space is cut
     * off.
     */
    private void addSampledDataToObservation(Observation obs, RtsaEntry rtsaEntry) {
        SampledData sd = new SampledData();
        StringBuilder sb = new StringBuilder();
        for (int c : rtsaEntry.getRtsa()) {
            sb.append(String.valueOf(c)).append(" ");
        }
        sd.setData(sb.substring(0, sb.length() - 1));
        sd.setDimensions(1);
        sd.setFactor(rtsaEntry.getScaleFactor());
        // The period is the sample period with exponent -3, so a sample period of 250 gives 0.25.
        sd.setPeriod(new MderFloat(-3, rtsaEntry.getSamplePeriod(), MderFloat.MderFloatType.FLOAT));
        Quantity uC = new Quantity();
        if (rtsaEntry.isHasUnits()) {
            // handleUnits fills the existing quantity and returns it; the offset is then set as
            // the origin value, with or without units.
            uC = handleUnits(rtsaEntry.getUnitCode(), uC);
        }
        uC.setValue(rtsaEntry.getOffset());
        sd.setOrigin(uC);

        obs.setValue(sd);
    }

    /**
     * Returns null for ordinary values; any special value becomes a data-absent-reason concept
     * that has text only and no display.
     */
    private static CodeableConcept checkSpecialValue(MderFloat value) {
        if (value.isSpecialValue()) {
            String errCode = "";
            String errCodDf = "";
            if (value.getSpecialValue() == MderFloat.Special.NAN) {
                errCode = "not-a-number";
                errCodDf = "NaN (Not a number)";
            } else {
                if (value.getSpecialValue() == MderFloat.Special.PINF) {
                    errCode = "positive-infinity";
                    errCodDf = "PINF: value indicates Positive Infinity";
                } else {
                    if (value.getSpecialValue() == MderFloat.Special.NINF) {
                        errCode = "negative-infinity";
                        errCodDf = "NINF: value indicates Negative Infinity";
                    } else {
                        // NRes and the remaining reserved special values both map to the error
                        // code and differ only in text.
                        if (value.getSpecialValue() == MderFloat.Special.NRes) {
                            errCode = FhirConstants.DataAbsentReason.ERROR.asString();
                            errCodDf = "Numeric error: Not at this resolution";
                        } else {
                            errCode = FhirConstants.DataAbsentReason.ERROR.asString();
                            errCodDf = "Numeric error: Special value encoded is reserved as error; it's meaning is undefined";
                        }
                    }
                }
            }
            return CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/data-absent-reason", errCode, null, errCodDf);//no display, just the defined text
        }
        return null;
    }

    /*
     * measurement Status is the source for some Interpretation information
     * and for the data absent reason
     */
    private static CodeableConcept getDataAbsentReason(Integer statusCode, Observation obs, Component comp) {

        // Null and 0 both mean no status, so nothing is added to obs or comp and no reason is
        // returned.
        if (statusCode == null || statusCode == 0) {
            return null;   //no statuses; no interpretations or data absent
        } else {
            ArrayList<CodeableConcept> interpretationsList = new ArrayList<>();
            // Interpretation bits are independent and every set bit adds one concept; status
            // 0x4002 gives questionable and in-alarm.
            if ((statusCode & 0x4000) != 0) {
                interpretationsList.add(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status", "questionable", null, "Measurement reported questionable"));
            }
            if ((statusCode & 0x1000) != 0) {
                interpretationsList.add(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status", "calibration-ongoing", null, "Measurement reported as still calibrating"));
            }
            if ((statusCode & 0x40) != 0) {
                interpretationsList.add(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status", "early-indication", null, "Measurement reported as early (incomplete)"));
            }
            if ((statusCode & 0x80) != 0) {
                interpretationsList.add(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status", "validated-data", null, "Validated data."));
            }
            if ((statusCode & 0x1) != 0) {
                interpretationsList.add(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status", "alarm-inhibited", null, "Alarm inhibited."));
            }
            if ((statusCode & 0x2) != 0) {
                interpretationsList.add(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status", "in-alarm", null, "Alarm! Measurement exceeded thresholds"));
            }
            // Interpretations go to the component when one is passed, otherwise to the
            // observation.
            if (!interpretationsList.isEmpty()) {
                if (comp != null) {
                    comp.setInterpretations(interpretationsList);
                } else if (obs != null) {
                    obs.setInterpretations(interpretationsList);
                }
            }

            // Security labels apply only to observations, and only when meta is already set, which
            // is why every handler sets meta before calling this. Test data (0x800) wins over demo
            // data (0x400) when both are set.
            if (comp == null && obs != null) {
                if ((statusCode & 0x800) != 0) {
                    if (obs.getMeta() != null) {
                        obs.getMeta().addSecurity(Coding.createCoding("http://terminology.hl7.org/CodeSystem/v3-ActReason", "HTEST", "Test data."));
                    }
                } else if ((statusCode & 0x400) != 0) {
                    if (obs.getMeta() != null) {
                        obs.getMeta().addSecurity(Coding.createCoding("http://terminology.hl7.org/CodeSystem/v3-ActReason", "HTEST", "Demo data."));
                    }
                }
            }
            // Here are the Data Absent Reasons:
            if ((statusCode & 0x8000) != 0) {  // a single DAR
                // Only one reason is returned, checked in the order 0x8000, 0x2000, 0x20, so
                // status 0xA000 gives the error reason. Interpretations and security labels were
                // already applied, even when a reason is returned.
                return CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/data-absent-reason", FhirConstants.DataAbsentReason.ERROR.text, null, "Measurement reported as invalid");
            } else if ((statusCode & 0x2000) != 0) {
                return CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/data-absent-reason", FhirConstants.DataAbsentReason.NOT_PERFORMED.text, null, "Measurement status reported as not available");
            } else if ((statusCode & 0x20) != 0) {
                return CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/data-absent-reason", FhirConstants.DataAbsentReason.TEMP_UNKNOWN.asString(), null, "Measurement reported as ongoing (not finished)");
            } else {
                return null;
            }
        }
    }

    /**
     * Prefers UCUM: when the MDC unit code has a UCUM string that is used; otherwise the numeric
     * MDC code is written under the ISO 11073-10101 system URN. A null quantity is replaced by a
     * new one.
     */
    private static Quantity handleUnits(long uC, Quantity qty) {
        if (qty == null) {
            qty = new Quantity();
        }
        String uCode = Mdc.getUnitsAsUCUMString(uC);
        if (!uCode.isEmpty()) {// i.e. translated to UCUM
            qty.setSystem("http://unitsofmeasure.org");
            qty.setCode(uCode);
        } else {
            qty.setSystem("urn:iso:std:iso:11073:10101");
            qty.setCode("" + uC);
        }
        return qty;
    }

    /**
     * Adds, in order, supplemental-type components, a derivedFrom link for a
     * Source-Handle-Reference, facet components and relative time components, and records this
     * observation's logical id under its handle. Every component here is built with status 0, so
     * none gets a data-absent reason.
     */
    private void handleFacetsAndSourceHandleRef(MetricIntermediary metricI, Observation obs) {

        Integer status = 0;

        if (!metricI.getSupplementalTypesNomenclatures().isEmpty()) {

            // The nomenclature codes are concatenated without separators and joined to the
            // identifier by one separator; codes 11 and 22 append "-1122".
            String metricIdCon = "";
            for (int i = 0; i < metricI.getSupplementalTypesNomenclatures().size(); i++) {
                // 2657: supplemental types
                obs.addComponent(createComponentForCode(Mdc.get32BitCode(1, 2657), status, metricI.getSupplementalTypesNomenclatures().get(i)));
                if (needsIdentifier) {
                    metricIdCon += metricI.getSupplementalTypesNomenclatures().get(i);
                }
            }
            
            if (needsIdentifier) {
                metricIdCon = obs.getIdentifiers().get(0).getValue() + SEPARATOR + metricIdCon;
                obs.getIdentifiers().get(0).setValue(metricIdCon);
            }
            
         }

        if (!metricI.getSourceHandleRefs().isEmpty()) {
            // Only the first Source-Handle-Reference is resolved, against handles of observations
            // this instance created earlier.
            String logId = handleLogicalIds.get(metricI.getSourceHandleRefs().get(0));
            // No earlier observation in this run has the referenced handle; the exception
            // propagates out of the constructor.
            if (logId == null) {
                throw new IllegalArgumentException("Unable to find measurement referenced by a Source-Handle-Reference pointer. This error is probably a result of the application already sending this measurement to the server.");
            }
            Reference rf = new Reference();
            rf.setReference(logId);
            obs.addDerivedFrom(rf);
        }
        // Recorded after the lookup, so a reference can only resolve to an earlier observation; a
        // repeated handle keeps only the latest logical id.
        handleLogicalIds.put(metricI.getHandle(), obs.getLogicalId());
        //add FACET elements as components
        if (metricI.isNumeric() || metricI.isCompoundNumeric() || metricI.isRtsa()) {
            // Facet quantities use the metric's unit; for compound metrics the first entry's unit
            // code is used for all facets.
            long unitCode32;
            if (metricI.isNumeric()) {
                unitCode32 = metricI.getNumericEntry().getUnitCode32();
            } else {
                if (metricI.isCompoundNumeric()) {
                    unitCode32 = metricI.getCompoundEntries().get(0).getUnitCode32();
                } else {
                    unitCode32 = metricI.getRtsaEntry().getUnitCode();
                }
            }
            if (metricI.isHasFacets()) {
                // An accuracy that is a special value is dropped rather than reported with a
                // data-absent reason.
                if (metricI.getFacets().isHasAccuracy() && !metricI.getFacets().getAccuracy().isSpecialValue()) {
                    obs.addComponent(createComponentForMderFloat(Mdc.get32BitCode(1, 2378), 0, unitCode32, metricI.getFacets().getAccuracy()));
                }
                if (metricI.getFacets().isHasMeasurementConfidence95()) {
                    // Confidence interval and alert limits use elements 0 and 1 as low and high.
                    obs.addComponent(createComponentForRange(Mdc.get32BitCode(1, 2700), status, unitCode32, metricI.getFacets().getMeasurementConfidence95()[0], metricI.getFacets().getMeasurementConfidence95()[1]));
                }
                if (metricI.getFacets().isHasAlertCurrentLimits()) {
                    obs.addComponent(createComponentForRange(Mdc.get32BitCode(1, 2356), status, unitCode32, metricI.getFacets().getAlertCurrentLimits()[0], metricI.getFacets().getAlertCurrentLimits()[1]));
                }
                if (metricI.getFacets().isHasAlertOpStrings()) {
                    obs.addComponent(createComponentForString(1, 2478, status, metricI.getFacets().getAlertOpStrings()[0] + " - " + metricI.getFacets().getAlertOpStrings()[1]));
                }
                if (metricI.getFacets().isHasAlertOpStateBits()) {
                    int opStates = metricI.getFacets().getAlertOpStateBits();
                    // All 16 operational-state bits are examined; only those whose ASN.1 default
                    // state is true are reported, with Y or N for whether the bit is set.
                    for (int bitNo = 0; bitNo < 16; bitNo++) {
                        // A component is created for every bit but added only for state bits.
                        Component component = new Component();
                        String per = Asn1ToHL7.createVocab(bitNo, 1, 2310);
                        boolean isOn = Asn1ToHL7.getBitSetting(bitNo, opStates, false);
                        String y_n = isOn ? "Y" : "N";
                        Boolean defaultVal = Asn1ToHL7.getASN1isState(bitNo, 1, 2310);
                        if (defaultVal != null) {
                            if (defaultVal) {           //only state bits are reported
                                component.setCode(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", per, Asn1ToHL7.getASN1Name(per), null));
                                component.setValue(CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/v2-0136", y_n, null, Asn1ToHL7.getASN1Description(isOn, per)));
                                obs.addComponent(component);
                            }
                        }
                    }
                }
                // Each of the three strings is added only when it is non-empty.
                if (!metricI.getFacets().getThresholdNotificationString().isEmpty()) {
                    obs.addComponent(createComponentForString(1, 2696, status, metricI.getFacets().getThresholdNotificationString()));
                }
                if (!metricI.getFacets().getUnitCodeLabel().isEmpty()) {
                    obs.addComponent(createComponentForString(1, 2457, status, metricI.getFacets().getUnitCodeLabel()));
                }
                if (!metricI.getFacets().getLabel().isEmpty()) {
                    obs.addComponent(createComponentForString(1, 2343, status, metricI.getFacets().getLabel()));
                }
            }
        }

        // Both relative time components are added if the metric reports both flags; each carries
        // the raw relative time stamp with unit code 2195 from partition 4.
        if (metricI.isUsesHiResRelativeTime()) {
            obs.addComponent(createComponentForLong(1, 2537, status, 2195, metricI.getAgentRelativeTimeStamp()));
        }
        if (metricI.isUsesRelativeTime()) {
            obs.addComponent(createComponentForLong(1, 2449, status, 2195, metricI.getAgentRelativeTimeStamp()));
        }
    }

    /**
     * If this code is a vital sign, add the LOINC coding to the codeable concept
     *
     */
    private static boolean addLoincVitalSign(CodeableConcept codeAdd, long code) {
        // The code is cast to int before matching. Each listed code adds one LOINC coding and
        // returns true; any other code returns false and leaves the concept unchanged.
        switch ((int) code)
        {
            case 147842:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "8867-4", null)); // heart rate
                return true;
            case 149530:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "8867-4", null)); // heart rate
                return true;
            case 149546:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "8867-4", null)); // heart rate
                return true;
            case 150020:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "85354-9", null)); // blood pressure panel
                return true;
            case 150021:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "8480-6", null)); // systolic
                return true;
            case 150022:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "8462-4", null)); // diastolic
                return true;
            //temperature
            case 150364:
            case 150392:
            case 188420:
            case 188424:
            case 188428:
            case 188432:
            case 188448:
            case 188452:
            case 188456:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "8310-5", null));
                return true;
            case 150456:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "2708-6", null)); // oxygen saturation
                return true;
            case 188736:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "29463-7", null)); // body weight
                return true;
            case 188740:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "8302-2", null)); // body height
                return true;
            case 8456164:
                codeAdd.addCoding(Coding.createCoding("http://loinc.org", "9279-1", null)); // respiratory rate
                return true;
            default:
                return false;

        }
    }

    /**
     * Returns true only when the filter is set and the metric's epoch is not later than the latest
     * recorded time. With latest 100, epoch 100 is a duplicate, while epoch 150 is kept and raises
     * the latest to 150.
     */
    private boolean checkForDuplicate(MetricIntermediary metr, DuplicateFilter dupFilter) {
        // Metrics without an agent time stamp, or with a negative epoch, are always kept and do
        // not change the filter.
        if (metr.getAgentTimeStamp() == null) {
            return false;
        }

        if (metr.getAgentTimeStamp().getEpoch() < 0) {
            return false;
        }

        if (dupFilter.isObservationFilterSet()) {
            if (metr.getAgentTimeStamp().getEpoch() <= dupFilter.getLatestMsmtTime()) {
                return true;   // not newer than the latest measurement already processed
            }
        }
        // The latest time advances whether or not the filter is set.
        if (dupFilter.getLatestMsmtTime() < metr.getAgentTimeStamp().getEpoch()) {
            dupFilter.setLatestMsmtTime(metr.getAgentTimeStamp().getEpoch());
        }
        return false;
    }     //checkForDuplicate()

    /**
     * Returns the caller's bundle with the entries this instance added.
     */
    public Bundle getBundle() {
        return bundle;
    }

    int getMeasurementCount() {
        return measurmentObsCount;
    }

}// ObservationCreator
