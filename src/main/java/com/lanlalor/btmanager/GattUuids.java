/*
 * Maps known Bluetooth LE services, characteristics and descriptors to enum constants that each
 * carry a UUID, and maps a UUID back to its constant. Each constant's string becomes a UUID once,
 * through BtleUuid.fromString, when the enum class loads. A static block then indexes every
 * constant in a HashMap keyed by that UUID. Callers either read a constant's uuid to ask a GATT
 * service for a characteristic, or pass a discovered UUID to findType to name it. Nothing writes
 * to the map after the static initializer.
 */
package com.lanlalor.btmanager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This is a lightweight list of the services and characteristics that can be
 * found on a GATT server that we care about.
 */
public class GattUuids {
    /**
     * The comment groups have no effect on lookup. Constant order matters only if two constants
     * share a UUID, in which case the later one wins in findType.
     */
    public static enum GattType {
        // Services of import
        GenericAccess("1800"),
        /**
         * Four-digit strings like this one go through the same BtleUuid.fromString call as the
         * full 36-character strings further down; how a short form becomes a full UUID is decided
         * there, not here.
         */
        GenericAttribute("1801"),
        CurrentTimeService("1805"),
        Glucose("1808"),
        HealthThermometer("1809"),
        DeviceInformation("180A"),
        HeartRate("180D"),
        BatteryService("180F"),
        BloodPressure("1810"),
        BodyComposition("181B"),
        UserDataService("181C"),
        WeightScale("181D"),
        ContinuousGlucose("181F"),
        PulseOxService("1822"),

        // Physical activity monitor services and characteristics
        PhysicalActivityMonitorService("7F10"),
        PhysicalActivityMonitorFeatures("7F11"),
        GeneralActivityInstantaneousData("7F12"),
        GeneralActivitySummaryData("7F13"),
        CardioRespiratoryActivityInstantaneousData("7F14"),
        CardioRespiratoryActivitySummaryData("7F15"),
        StepCounterActivitySummaryData("7F16"),
        SleepActivityInstantaneousData("7F17"),
        SleepActivitySummaryData("7F18"),
        PhysicalActivityMonitorControlPoint("7F1E"),
        CurrentSessionChar("7F1F"),
        SessionDescriptorChar("7F20"),
        MiddleNameChar("7F21"),
        StrideLengthChar("7F22"),

        // Device time services and characteristics
        DateTimeService("8FD2"),
        DateTimeFeature("8FD3"),
        DeviceTime("8FD4"),
        DeviceTimeParameters("8FD5"),
        TimeChangeLogData("8FD6"),
        DeviceTimeControlPoint("8FD7"),

        // Characteristics of import
        DateTime("2A08"),
        DayOfWeek("2A09"),
        ExactTime256("2A0C"),
        LocalTimeInformation("2A0F"),
        TimeAccuracy("2A12"),
        TimeSource("2A13"),
        ReferenceTimeInformation("2A14"),
        GlucoseMeasurement("2A18"),
        BatteryCharacteristic("2A19"),
        TemperatureMeasurement("2A1C"),
        TemperatureType("2A1D"),
        IntermediateTemperature("2A1E"),
        MeasurementInterval("2A21"),
        SystemId("2A23"),
        ModelNumberString("2A24"),
        SerialNumberString("2A25"),
        FirmwareRevisionString("2A26"),
        HardwareRevisionString("2A27"),
        SoftwareRevisionString("2A28"),
        ManufacturerNameString("2A29"),
        RegulatoryCertificationDataList("2A2A"),
        CurrentTime("2A2B"),
        GlucoseMeasurementContext("2A34"),
        BloodPressureMeasurement("2A35"),
        IntermediateCuffPressure("2A36"),
        HeartRateMeasurement("2A37"),
        BodySensorLocation("2A38"),
        HeartRateControlPoint("2A39"),
        BloodPressureFeature("2A49"),
        PnpId("2A50"),
        GlucoseFeature("2A51"),
        RecordAccessControlPoint("2A52"),
        BodyCompositionFeature("2A9B"),
        BodyCompositionMeasurement("2A9C"),
        WeightMeasurement("2A9D"),
        WeightScaleFeature("2A9E"),
        CgmMeasurement("2AA7"),
        CgmFeature("2AA8"),
        CgmStatus("2AA9"),
        CgmSessionStartTime("2AAA"),
        CgmSessionRunTime("2AAB"),
        CgmSpecificOpsControlPoint("2AAC"),
        PulseOxSpotMeasurement("2A5E"),
        PulseOxContinuousMeasurement("2A5F"),
        PulseOxFeature("2A60"),

        // Other Characteristics
        ServiceChanged("2A05"),
        /**
         * These are descriptor identifiers, but they sit in the same enum and the same map, so
         * findType resolves them just like the service and characteristic entries.
         */
        ClientCharacteristicConfiguration("2902"),
        ValidRange("2906"),

        // Vendor Specific Services
        AndProprietaryWeightScale("23434100-1fe4-1eff-80cb-00ff78297d8b"), // A&D
        /**
         * Most entries from here on give the full hyphenated 128-bit form. If BtleUuid.fromString
         * threw on any string, the enum class would fail to initialize and every use of GattType
         * would fail with it.
         */
        AndProprietaryWeightMeasurement("23434101-1fe4-1eff-80cb-00ff78297d8b"),
        AndProprietaryWeightFeature("23434102-1fe4-1eff-80cb-00ff78297d8b"),
        AndProprietaryBloodPressure("233BF000-5A34-1B6D-975C-000D5690ABE4"), // A&D
        NoninProprietaryPulseOx("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b"),
        NoninProprietaryPulseOxMeasurement("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b"),
        NoninProprietaryRespirationRate("ec0a8f24-4D24-11e7-b114-b2f933d5fe66"),
        IdtPe128Service("c231ff01-8d74-4fa9-a7dd-13abdfe5cbff"),
        BodiMetricsService("14839ac4-7d7e-415c-9a42-167340cf2339"),
        BodiMetricsRead("0734594A-A8E7-4B1A-A6B1-CD5243059A57"),
        BodiMetricsWrite("8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3"),

        // Kinsa thermometer
        KinsaTemperatureService("2893b28b-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaTempCommandChar("28930000-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaTempStoredData("28930001-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaTempMeasurement("28930002-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaTempChar3("28930003-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaMysteryService("3893b28b-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaMystChar0("38930000-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaMystChar1("38930001-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaMystChar2("38930002-c868-423a-9dc2-e9c2fcb4ebb5"),
        KinsaMystChar3("38930003-c868-423a-9dc2-e9c2fcb4ebb5"),

        // Kinsa thermometers
        KinsaTemperatureService2("00000000-0068-746c-6165-4861736e694b"),
        KinsaTemp2CommandChar("00000004-0068-746c-6165-4861736e694b"),
        KinsaTemp2NotificationChar("00000002-0068-746c-6165-4861736e694b"),

        // Kinsa tear drop thermometer
        KinsaTearDropTemperatureService("00000000-006b-746c-6165-4861736e694b"),
        KinsaTearDropCommandChar("00000004-006b-746c-6165-4861736e694b"),
        KinsaTearDropNotificationChar("00000002-006b-746c-6165-4861736e694b"),

        // Nordic Semiconductor service and characteristic seen on the Kinsa tear drop thermometer
        KinsaTearDropNordicSemiconductorService("0000fe59-0000-1000-8000-00805f9b34fb"),
        KinsaTearDropNordicSemiconductorChar("8ec90003-f315-4f60-9fb8-838830daea50"),

        // BEURER Thermometers
        BeurerService("ff12"),
        /**
         * Vendor entries can also use four-digit codes, such as ff01 here, so a short string does
         * not by itself mark a standard entry.
         */
        BeurerWriteCharacteristic("ff01"),
        BeurerNotifyCharacteristic("ff02"),

        // Fora
        ForaControlPointService("00001523-1212-efde-1523-785feabcd123"),
        ForaControlPointChar("00001524-1212-efde-1523-785feabcd123"),

        // Activity monitor service and characteristics
        ActivityMonitorService("85A1E0A1-7A4F-480B-9CF3-CE2F99D1B11A"),
        SensorCurrentTimeChar("85A1FF25-7A4F-480B-9CF3-CE2F99D1B11A"),
        SessionChar("85A1FF26-7A4F-480B-9CF3-CE2F99D1B11A"),
        CountsChar("85A1FF27-7A4F-480B-9CF3-CE2F99D1B11A"),
        RatesChar("85A1FF28-7A4F-480B-9CF3-CE2F99D1B11A"),
        AccelerationChar("85A1FF29-7A4F-480B-9CF3-CE2F99D1B11A"),
        ConfigurationChar("85A1FF2A-7A4F-480B-9CF3-CE2F99D1B11A"),
        ToggleChar("85A1FF2B-7A4F-480B-9CF3-CE2F99D1B11A"),

        // Spirometer
        GoSpiroCommsService("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
        GoSpiroOutgoingChar("49535343-8841-43F4-A8D4-ECBE34729BB3"),
        GoSpiroIncomingChar("49535343-1E4D-4BD9-BA61-23C647249616"),

        // MIR Spirometer
        MirSpirometerService("f010bffb-eeea-49ff-ae21-8a5f7df76c0b");

        /**
         * This field is set once in the constructor and never reassigned. It is both the value
         * callers pass to getCharacteristic and the key the static block stores in types.
         */
        public final UUID uuid;
        /**
         * This map is declared after the constants, so it is still null while their constructors
         * run; that is why the static block below fills it instead of the constructor.
         */
        private static Map<UUID, GattType> types = new HashMap<>();

        GattType(String uuidString) {
            // Runs once per constant at class load, in declaration order, before the map exists.
            this.uuid = BtleUuid.fromString(uuidString);
        }

        static {
            // Walks values() in declaration order. Because put overwrites on an equal key, if two
            // constants ever shared a UUID, findType would return only the later one.
            for (GattType m: GattType.values()) {
                GattType.types.put(m.uuid, m);
            }
        }

        /**
         * Compares with UUID.equals, so a null argument gives false rather than an exception; for
         * example, GattType.HeartRate.hasUuid(GattType.HeartRate.uuid) is true.
         */
        public boolean hasUuid(UUID uuid) {
            return this.uuid.equals(uuid);
        }

        /**
         * Reverse lookup through the map: findType(GattType.BatteryService.uuid) returns
         * BatteryService, and a UUID that no constant carries returns null, so callers must check
         * for null.
         */
        public static GattType findType(UUID uuid) {
            return types.get(uuid);
        }
    }



}
