/*
 * Gathers the fixed strings used when building these resources: URIs for code systems, identifier
 * systems and profiles, short status codes, and a set of enums. Each enum pairs its constants with
 * the exact wire text and builds a static reverse map from that text in a static initializer that
 * loops over values(). Lookups are exact and case-sensitive, and they return null for unknown
 * text. Because HashMap.get accepts null, a null argument also returns null rather than throwing.
 * The text field, not the constant name, is what the maps use, so the two lookup styles differ
 * wherever the text is lower-case or hyphenated.
 */
package com.lanlalor.codephg.fhir;

import java.util.HashMap;
import java.util.Map;

public class FhirConstants {
    /**
     * These are compile-time String constants, so classes that use them get the values inlined;
     * after changing one, every class that uses it must be recompiled to pick up the new text.
     */
    public static final String TRANSPORT_SYSTEM_USB = "http://hl7.org/fhir/sid/usb";
    public static final String TRANSPORT_SYSTEM_EUI_48_ETHER = "http://hl7.org/fhir/sid/eui-48/ethernet";
    public static final String TRANSPORT_SYSTEM_EUI_48_BT = "http://hl7.org/fhir/sid/eui-48/bluetooth";
    public static final String TRANSPORT_SYSTEM_EUI_64_ZIGBEE = "http://hl7.org/fhir/sid/eui-64/zigbee";
    /**
     * Code system identifiers are written as URN and URL strings; they are kept as exact text, so
     * any change to spelling or case produces a different system string.
     */
    public static final String IEEE_CODE_SYSTEM_URN = "urn:iso:std:iso:11073:10101";
    public static final String ASN1_CODE_SYSTEM_URN = "http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7";
    public static final String IEEE_EUI_URN = "urn:oid:1.2.840.10004.1.1.1.0.0.1.0.0.1.2680";
    public static final String PCHA_REG_CERT_CODES = "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaPHD";
    public static final String PCHA_REG_CERT_HFS_CODES = "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaHFS";
    public static final String PCHA_DEVICE_IDENTIFIER_CODES = "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers";
    public static final String HL7_V2_IDENTIFIER_TYPES = "http://terminology.hl7.org/CodeSystem/v2-0203";
    /**
     * Profile URLs, one per resource shape, all held as plain strings with no shared prefix
     * constant, so each must be edited on its own.
     */
    public static final String PHD_DEVICE_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdDevice";
    public static final String PHD_NUMERIC_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdNumericObservation";
    public static final String PHD_RTSA_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdRtsaObservation";
    public static final String PHD_CODED_ENUM_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCodedEnumerationObservation";
    public static final String PHD_STRING_ENUM_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdStringEnumerationObservation";
    public static final String PHD_COMPOUND_NUMERIC_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCompoundNumericObservation";
    public static final String PHD_ASN1_ENUM_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdBitsEnumerationObservation";
    public static final String PHD_COINCIDENT_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCoincidentTimeStampObservation";
    public static final String PHD_DEVICE_COMPONENT_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdDeviceComponent";
    public static final String PHD_PATIENT_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhdPatient";
    public static final String PHG_DEVICE_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhgDevice";
    public static final String PHG_DEVICE_COMPONENT_PROFILE = "http://hl7.org/fhir/uv/phd/StructureDefinition/PhgDeviceComponent";
    public static final String FHIR_DATA_ABSENT_REASON = "http://terminology.hl7.org/CodeSystem/data-absent-reason";
    public static final String FHIR_PROD_SPEC_CODES = "http://hl7.org/fhir/specification-type";
    public static final String FHIR_POCD_MEASUREMENT_STATUS = "http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status";
    public static final String FHIR_GATEWAY_EXTENSION_URL = "http://hl7.org/fhir/StructureDefinition/observation-gatewayDevice";
    public static final String FHIR_OBSERVATION_CATEGORY = "http://terminology.hl7.org/CodeSystem/observation-category";
    public static final String FHIR_META_SECURITY_LABELS = "http://terminology.hl7.org/CodeSystem/v3-ActReason";
    public static final String HL7_V2_UNKNOWN_PATIENT = "http://terminology.hl7.org/CodeSystem/v2-0004";
    public static final String HL7_V2_BINARY = "http://terminology.hl7.org/CodeSystem/v2-0136";
    public static final String LOINC_CODE_SYSTEM = "http://loinc.org";
    public static final String UCUM_CODE_SYSTEM = "http://unitsofmeasure.org";
    /**
     * Short upper-case codes held as bare strings. PINF, NINF and NAN also exist as
     * DataAbsentReason constants, but there their text is "positive-infinity", "negative-infinity"
     * and "not-a-number", so these strings are not interchangeable with that enum's text.
     */
    public static final String DEMO = "DEMO";
    public static final String INV = "INV";
    public static final String BUSY = "BUSY";
    public static final String CAL = "CAL";
    public static final String OTH = "OTH";
    public static final String NAV = "NAV";
    public static final String ALACT = "ALACT";
    public static final String ALINH = "ALINH";
    public static final String TEST = "TEST";
    public static final String PINF = "PINF"; // positive-infinity
    public static final String EARLY = "EARLY";
    public static final String QUES = "QUES";
    public static final String NINF = "NINF"; // negative-infinity
    public static final String NAN = "NAN";   // not-a-number

    /**
     * The text holds the hyphenated code. getReason("not-a-number") returns NAN, while
     * getReason("NAN") returns null, because the map is keyed by text and not by constant name;
     * valueOf would do the opposite and throw on unknown input.
     */
    public enum DataAbsentReason {
        UNKNOWN("unknown"),                         ASKED_UNKNOWN("asked-unknown"),     TEMP_UNKNOWN("temp-unknown"),
        NOT_ASKED("not-asked"),                     ASKED_DECLINED("asked-declined"),   MASKED("masked"),
        NOT_APPLICABLE("not-applicable"),           UNSUPPORTED("unsupported"),         AS_TEXT("as-text"),
        ERROR("error"),                             NAN("not-a-number"),                NINF("negative-infinity"),
        PINF("positive-infinity"),                  NOT_PERFORMED("not-performed"),     NOT_PERMITTED("not-permitted");

        /**
         * In an enum the static block runs after every constant is constructed, so values() is
         * complete when the map is filled. The map is written only here.
         */
        private static Map<String, DataAbsentReason> map = new HashMap<>();
        static {
            for (DataAbsentReason dataAbsentReason : DataAbsentReason.values()) {
                map.put(dataAbsentReason.text, dataAbsentReason);
            }
        }
        /**
         * Returns null instead of throwing for any text outside the fifteen codes, so callers must
         * handle null.
         */
        public static DataAbsentReason getReason(final String dataAbsentReasonStr) {
            return map.get(dataAbsentReasonStr);
        }

        public final String text;
        public String asString() {
            return text;
        }
        DataAbsentReason(final String text){
            this.text = text;
        }
    }

    /**
     * Here the text equals the constant name, so getHttpVerb("POST") and valueOf("POST") agree;
     * the difference is that getHttpVerb("post") returns null where valueOf throws
     * IllegalArgumentException.
     */
    public enum HttpVerb {
        GET("GET"),     HEAD("HEAD"),       POST("POST"),
        PUT("PUT"),     DELETE("DELETE"),   PATCH("PATCH");

        private static Map<String, HttpVerb> map = new HashMap<>();
        static {
            for (HttpVerb httpVerb : HttpVerb.values()) {
                map.put(httpVerb.text, httpVerb);
            }
        }
        public static HttpVerb getHttpVerb(final String httpVerbStr) {
            return map.get(httpVerbStr);
        }

        public final String text;
        HttpVerb (final String text){
            this.text = text;
        }
    }

    /**
     * Texts are lower-case and hyphenated, for example getProdSpecCode("serial-number") returns
     * SERIAL_NUMBER and getProdSpecCode("SERIAL_NUMBER") returns null.
     */
    public enum ProductionSpecType{
        UNSPECIFIED("unspecified"),             SERIAL_NUMBER("serial-number"),     PART_NUMBER("part-number"),
        HARDWARE_REVISION("hardware-revision"), SOFTWARE_REVISION("software-revision"),
        FIRMWARE_REVISION("firmware-revision"), PROTOCOL_REVISION("protocol-revision"),
        GMDN("gmdn");

        private static Map<String, ProductionSpecType> map = new HashMap<>();
        static {
            for (ProductionSpecType prodSpecCode : ProductionSpecType.values()) {
                map.put(prodSpecCode.text, prodSpecCode);
            }
        }
        public static ProductionSpecType getProdSpecCode(final String prodSpecCodeStr) {
            return map.get(prodSpecCodeStr);
        }

        public final String text;

        ProductionSpecType (final String text){
            this.text = text;
        }

        /**
         * Returns the wire text, which is also reachable through the public text field; this enum
         * and DataAbsentReason are the only two here with this accessor.
         */
        public String asString (){
            return text;
        }
    }


    /**
     * Text equals the constant name for all four values, so lookup by text and by name accept the
     * same strings.
     */
    public enum DeviceIdentifier{
        SYSID("SYSID"),     BTMAC("BTMAC"), USB("USB"),
        ZIGBEE("ZIGBEE");

        private static Map<String, DeviceIdentifier> map = new HashMap<>();
        static {
            for (DeviceIdentifier deviceIdentifier : DeviceIdentifier.values()) {
                map.put(deviceIdentifier.text, deviceIdentifier);
            }
        }
        public static DeviceIdentifier getDeviceIdentifier(final String deviceIdentiferStr) {
            return map.get(deviceIdentiferStr);
        }
        public final String text;

        DeviceIdentifier (final String text){
            this.text = text;
        }
    }

    /**
     * The texts "usual", "official", "temp" and "old" also appear in NameUse, but each enum has
     * its own map, so the same string resolves to a constant of whichever enum is queried.
     */
    public enum UseIdentifier{
        USUAL("usual"),         OFFICIAL("official"),   TEMP("temp"),
        SECONDARY("secondary"), OLD("old");

        private static Map<String, UseIdentifier> map = new HashMap<>();
        static {
            for (UseIdentifier useIdentifierType : UseIdentifier.values()) {
                map.put(useIdentifierType.text, useIdentifierType);
            }
        }
        public static UseIdentifier getUseIdentifier(final String useIdentifier) {
            return map.get(useIdentifier);
        }

        public final String text;

        UseIdentifier (final String text){
            this.text = text;
        }
    }

    /**
     * "entered-in-error" maps to ENTERED_IN_ERROR. The text "unknown" also belongs to
     * DataAbsentReason.UNKNOWN, and the two are unrelated because lookups go through separate
     * maps.
     */
    public enum ObservationStatus {
        REGISTERED("registered"),   PRELIMINARY("preliminary"), FINAL("final"),
        AMENDED("amended"),         CORRECTED("corrected"),     CANCELLED("cancelled"),
        ENTERED_IN_ERROR("entered-in-error"),                     UNKNOWN("unknown");

        private static Map<String, ObservationStatus> map = new HashMap<>();
        static {
            for (ObservationStatus observationStatus : ObservationStatus.values()) {
                map.put(observationStatus.text, observationStatus);
            }
        }
        public static ObservationStatus getStatus(final String statusStr) {
            return map.get(statusStr);
        }

        public final String text;

        ObservationStatus (final String text){
            this.text = text;
        }
    }

    /**
     * Seven lower-case texts; getUse("Nickname") returns null because matching is case-sensitive.
     */
    public enum NameUse{
        USUAL("usual"),     OFFICIAL("official"),   TEMP("temp"),
        NICKNAME("nickname"), ANONYMOUS("anonymous"), OLD("old"),
        MAIDEN("maiden");

        private static Map<String, NameUse> map = new HashMap<>();
        static {
            for (NameUse nameUse : NameUse.values()) {
                map.put(nameUse.text, nameUse);
            }
        }
        public static NameUse getUse(final String nameUseStr) {
            return map.get(nameUseStr);
        }

        public final String text;

        NameUse (final String text){
            this.text = text;
        }
    }

    /**
     * Texts are lower-case, so getTransaction("batch") returns BATCH while getTransaction("BATCH")
     * returns null.
     */
    public enum Transaction{
        DOCUMENT("document"),       MESSAGE("message"),         TRANSACTION("transaction"),
        BATCH("batch"),             HISTORY("history"),         SEARCHSET("searchset"),
        COLLECTION("collection");

        private static Map<String, Transaction> map = new HashMap<>();
        static {
            for (Transaction transaction : Transaction.values()) {
                map.put(transaction.text, transaction);
            }
        }
        public static Transaction getTransaction(final String transactionStr) {
            return map.get(transactionStr);
        }

        public final String text;

        Transaction (final String text){
            this.text = text;
        }
    }
}
