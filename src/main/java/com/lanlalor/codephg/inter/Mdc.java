package com.lanlalor.codephg.inter;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookups in the ISO/IEEE 11073-10101 (MDC) nomenclature for the codes this project uses.
 * <p>
 * A 32-bit code is the partition in the upper 16 bits and the term code in the lower 16 bits,
 * so 2::18948 (MDC_PRESS_BLD_NONINV) is 150020. The table holds only the codes the translators,
 * the FHIR creators and the device manager use; any other code is reported as unknown.
 * Partitions used: 1 object infrastructure (MDC_PART_OBJ), 2 SCADA (MDC_PART_SCADA), 4 units
 * (MDC_PART_DIM), 8 communication infrastructure (MDC_PART_INFRA), 128 PHD disease management
 * (MDC_PART_PHD_DM) and 129 PHD health and fitness (MDC_PART_PHD_HF).
 */
public final class Mdc
{
    private static final int PART_OBJ = 1;
    private static final int PART_SCADA = 2;
    private static final int PART_DIM = 4;
    private static final int PART_INFRA = 8;
    private static final int PART_PHD_DM = 128;
    private static final int PART_PHD_HF = 129;

    /** Term codes from 0xF000 up are the manufacturer-private range of every partition. */
    private static final int FIRST_PRIVATE_TERM_CODE = 0xF000;

    private static final Map<Long, String> refIds = new HashMap<>();
    private static final Map<Long, String> descriptions = new HashMap<>();
    private static final Map<String, Long> codesByRefId = new HashMap<>();
    private static final Map<Long, String> ucumUnits = new HashMap<>();

    static
    {
        // ---- Partition 1: object infrastructure (11073-20601) ----
        term(PART_OBJ, 37, "MDC_MOC_VMS_MDS_SIMP", "Simple MDS of a personal health device");
        term(PART_OBJ, 2343, "MDC_ATTR_ID_LABEL_STRING", "Label string");
        term(PART_OBJ, 2356, "MDC_ATTR_LIMIT_CURR", "Current alert limits");
        term(PART_OBJ, 2378, "MDC_ATTR_NU_ACCUR_MSMT", "Accuracy of measurement");
        term(PART_OBJ, 2439, "MDC_ATTR_TIME_ABS", "Absolute time");
        term(PART_OBJ, 2447, "MDC_ATTR_TIME_REL", "Relative time");
        term(PART_OBJ, 2449, "MDC_ATTR_TIME_STAMP_REL", "Relative time stamp");
        term(PART_OBJ, 2457, "MDC_ATTR_UNIT_LABEL_STRING", "Unit label string");
        term(PART_OBJ, 2460, "MDC_ATTR_VAL_BATT_CHARGE", "Battery charge level");
        term(PART_OBJ, 2478, "MDC_ATTR_AL_OP_TEXT_STRING", "Alert operational text string");
        term(PART_OBJ, 2536, "MDC_ATTR_TIME_REL_HI_RES", "High-resolution relative time");
        term(PART_OBJ, 2537, "MDC_ATTR_TIME_STAMP_REL_HI_RES", "High-resolution relative time stamp");
        term(PART_OBJ, 2657, "MDC_ATTR_SUPPLEMENTAL_TYPES", "Supplemental types");
        term(PART_OBJ, 2684, "MDC_TIME_SYNC_PROTOCOL", "Time synchronization protocol");
        term(PART_OBJ, 2685, "MDC_TIME_SYNC_ACCURACY", "Time synchronization accuracy");
        term(PART_OBJ, 2686, "MDC_TIME_RES_ABS", "Resolution of the absolute time clock");
        term(PART_OBJ, 2687, "MDC_TIME_RES_REL", "Resolution of the relative time clock");
        term(PART_OBJ, 2688, "MDC_TIME_RES_REL_HI_RES", "Resolution of the high-resolution relative time clock");
        term(PART_OBJ, 2689, "MDC_ATTR_TIME_BO", "Base-offset time");
        term(PART_OBJ, 2696, "MDC_ATTR_THRES_NOTIF_TEXT_STRING", "Threshold notification text string");
        term(PART_OBJ, 2700, "MDC_ATTR_MSMT_CONFIDENCE_95", "Measurement confidence 95");
        term(PART_OBJ, 2703, "MDC_TIME_RES_BO", "Resolution of the base-offset time clock");

        // ---- Partition 2: SCADA (measurements) ----
        term(PART_SCADA, 16168, "MDC_ECG_TIME_PD_RR_GL", "R-R interval");
        term(PART_SCADA, 16770, "MDC_ECG_HEART_RATE", "Heart rate from ECG");
        term(PART_SCADA, 18458, "MDC_PULS_OXIM_PULS_RATE", "Pulse rate from pulse oximetry");
        term(PART_SCADA, 18474, "MDC_PULS_RATE_NON_INV", "Pulse rate, non-invasive");
        term(PART_SCADA, 18948, "MDC_PRESS_BLD_NONINV", "Non-invasive blood pressure");
        term(PART_SCADA, 18949, "MDC_PRESS_BLD_NONINV_SYS", "Systolic blood pressure, non-invasive");
        term(PART_SCADA, 18950, "MDC_PRESS_BLD_NONINV_DIA", "Diastolic blood pressure, non-invasive");
        term(PART_SCADA, 18951, "MDC_PRESS_BLD_NONINV_MEAN", "Mean arterial blood pressure, non-invasive");
        term(PART_SCADA, 19248, "MDC_SAT_O2_QUAL", "Pulse amplitude index (pulse oximetry signal quality)");
        term(PART_SCADA, 19292, "MDC_TEMP_BODY", "Body temperature");
        term(PART_SCADA, 19320, "MDC_TEMP_TYMP", "Tympanic temperature");
        term(PART_SCADA, 19384, "MDC_PULS_OXIM_SAT_O2", "Oxygen saturation (SpO2)");
        term(PART_SCADA, 19508, "MDC_MODALITY_FAST", "Fast response modality");
        term(PART_SCADA, 19512, "MDC_MODALITY_SLOW", "Slow response modality");
        term(PART_SCADA, 19516, "MDC_MODALITY_SPOT", "Spot-check modality");
        term(PART_SCADA, 19532, "MDC_PULS_OXIM_DEV_STATUS", "Pulse oximeter device and sensor status");
        term(PART_SCADA, 20490, "MDC_RESP_RATE", "Respiration rate");
        term(PART_SCADA, 28948, "MDC_CONC_GLU_GEN", "Glucose concentration");
        term(PART_SCADA, 29112, "MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD", "Glucose concentration, capillary whole blood");
        term(PART_SCADA, 29116, "MDC_CONC_GLU_CAPILLARY_PLASMA", "Glucose concentration, capillary plasma");
        term(PART_SCADA, 29120, "MDC_CONC_GLU_VENOUS_WHOLEBLOOD", "Glucose concentration, venous whole blood");
        term(PART_SCADA, 29124, "MDC_CONC_GLU_VENOUS_PLASMA", "Glucose concentration, venous plasma");
        term(PART_SCADA, 29128, "MDC_CONC_GLU_ARTERIAL_WHOLEBLOOD", "Glucose concentration, arterial whole blood");
        term(PART_SCADA, 29132, "MDC_CONC_GLU_ARTERIAL_PLASMA", "Glucose concentration, arterial plasma");
        term(PART_SCADA, 29136, "MDC_CONC_GLU_CONTROL", "Glucose concentration, control solution");
        term(PART_SCADA, 29140, "MDC_CONC_GLU_ISF", "Glucose concentration, interstitial fluid");
        term(PART_SCADA, 29148, "MDC_CONC_HBA1C", "Glycated haemoglobin (HbA1c)");
        term(PART_SCADA, 29292, "MDC_CONC_GLU_UNDETERMINED_WHOLEBLOOD", "Glucose concentration, whole blood of undetermined source");
        term(PART_SCADA, 29296, "MDC_CONC_GLU_UNDETERMINED_PLASMA", "Glucose concentration, plasma of undetermined source");
        term(PART_SCADA, 57348, "MDC_TEMP_RECT", "Rectal temperature");
        term(PART_SCADA, 57352, "MDC_TEMP_ORAL", "Oral temperature");
        term(PART_SCADA, 57356, "MDC_TEMP_EAR", "Ear temperature");
        term(PART_SCADA, 57360, "MDC_TEMP_FINGER", "Finger temperature");
        term(PART_SCADA, 57376, "MDC_TEMP_TOE", "Toe temperature");
        term(PART_SCADA, 57380, "MDC_TEMP_AXILLA", "Axillary (armpit) temperature");
        term(PART_SCADA, 57384, "MDC_TEMP_GIT", "Gastro-intestinal tract temperature");
        term(PART_SCADA, 57664, "MDC_MASS_BODY_ACTUAL", "Body weight");
        term(PART_SCADA, 57668, "MDC_LEN_BODY_ACTUAL", "Body height");
        term(PART_SCADA, 57680, "MDC_RATIO_MASS_BODY_LEN_SQ", "Body mass index");

        // ---- Partition 4: units, with their UCUM form ("" when there is none) ----
        unit(544, "MDC_DIM_PERCENT", "Percent", "%");
        unit(1280, "MDC_DIM_X_M", "Metre", "m");
        unit(1376, "MDC_DIM_INCH", "Inch", "[in_i]");
        unit(1618, "MDC_DIM_MILLI_L", "Millilitre", "mL");
        unit(1728, "MDC_DIM_X_G", "Gram", "g");
        unit(1731, "MDC_DIM_KILO_G", "Kilogram", "kg");
        unit(1746, "MDC_DIM_MILLI_G", "Milligram", "mg");
        unit(1760, "MDC_DIM_LB", "Pound", "[lb_av]");
        unit(1952, "MDC_DIM_KG_PER_M_SQ", "Kilogram per square metre", "kg/m2");
        unit(2130, "MDC_DIM_MILLI_G_PER_DL", "Milligram per decilitre", "mg/dL");
        unit(2195, "MDC_DIM_MICRO_SEC", "Microsecond", "us");
        unit(2720, "MDC_DIM_BEAT_PER_MIN", "Beats per minute", "{beat}/min");
        unit(2784, "MDC_DIM_RESP_PER_MIN", "Breaths per minute", "{resp}/min");
        unit(3843, "MDC_DIM_KILO_PASCAL", "Kilopascal", "kPa");
        unit(3872, "MDC_DIM_MMHG", "Millimetre of mercury", "mm[Hg]");
        unit(3968, "MDC_DIM_X_JOULES", "Joule", "J");
        unit(4256, "MDC_DIM_X_VOLT", "Volt", "V");
        unit(4416, "MDC_DIM_FAHR", "Degree Fahrenheit", "[degF]");
        unit(4722, "MDC_DIM_MILLI_MOLE_PER_L", "Millimole per litre", "mmol/L");
        unit(6048, "MDC_DIM_DEGC", "Degree Celsius", "Cel");
        // A tick lasts as long as the device's tick resolution says, so it has no fixed UCUM unit.
        unit(6848, "MDC_DIM_TICK", "Tick", "");

        // ---- Partition 8: communication infrastructure ----
        term(PART_INFRA, 4100, "MDC_DEV_SPEC_PROFILE_PULS_OXIM", "Pulse oximeter");
        term(PART_INFRA, 4102, "MDC_DEV_SPEC_PROFILE_MIN_ECG", "Basic electrocardiograph (ECG)");
        term(PART_INFRA, 4103, "MDC_DEV_SPEC_PROFILE_BP", "Blood pressure monitor");
        term(PART_INFRA, 4104, "MDC_DEV_SPEC_PROFILE_TEMP", "Thermometer");
        term(PART_INFRA, 4111, "MDC_DEV_SPEC_PROFILE_SCALE", "Weighing scale");
        term(PART_INFRA, 4113, "MDC_DEV_SPEC_PROFILE_GLUCOSE", "Glucose meter");
        term(PART_INFRA, 4116, "MDC_DEV_SPEC_PROFILE_BCA", "Body composition analyzer");
        term(PART_INFRA, 4121, "MDC_DEV_SPEC_PROFILE_CGM", "Continuous glucose monitor");
        term(PART_INFRA, 7686, "MDC_ID_PROD_SPEC_HW", "Hardware revision");
        term(PART_INFRA, 7687, "MDC_ID_PROD_SPEC_SW", "Software revision");
        term(PART_INFRA, 7688, "MDC_ID_PROD_SPEC_FW", "Firmware revision");
        term(PART_INFRA, 7689, "MDC_ID_PROD_SPEC_PROTOCOL", "Protocol revision");
        term(PART_INFRA, 7693, "MDC_MOC_VMS_MDS_AHD", "Continua compliant Gateway");
        term(PART_INFRA, 7936, "MDC_TIME_SYNC_NONE", "An uncalibrated and unsynchronized local clock source");
        term(PART_INFRA, 7937, "MDC_TIME_SYNC_NTPV3", "Network Time Protocol version 3.0 (RFC 1305)");
        term(PART_INFRA, 7938, "MDC_TIME_SYNC_NTPV4", "Network Time Protocol version 4.0");
        term(PART_INFRA, 7939, "MDC_TIME_SYNC_SNTPV4", "Simple Network Time Protocol v4 (RFC 2030)");
        term(PART_INFRA, 7940, "MDC_TIME_SYNC_SNTPV4330", "Simple Network Time Protocol v4 (RFC 4330)");
        term(PART_INFRA, 7942, "MDC_TIME_SYNC_RADIO", "Atomic clock synchronization through RF");
        term(PART_INFRA, 7945, "MDC_TIME_SYNC_GSM", "GSM network identity and time zone (NITZ)");
        term(PART_INFRA, 7946, "MDC_TIME_SYNC_EBWW", "A manually set time, by eyeball and wristwatch");
        term(PART_INFRA, 8064, "MDC_REG_CERT_DATA_CONTINUA_VERSION", "Continua version");
        term(PART_INFRA, 8065, "MDC_REG_CERT_DATA_CONTINUA_CERT_DEV_LIST", "Continua certified device list");
        term(PART_INFRA, 8067, "MDC_REG_CERT_DATA_CONTINUA_AHD_CERT_LIST", "Continua certified health and fitness interfaces list");

        // ---- Partition 128: PHD disease management ----
        term(PART_PHD_DM, 21982, "MDC_ECG_HEART_RATE_INSTANT", "Instantaneous heart rate");
        term(PART_PHD_DM, 22000, "MDC_BLOOD_PRESSURE_MEASUREMENT_STATUS", "Blood pressure measurement status");
        term(PART_PHD_DM, 29144, "MDC_GLU_METER_DEV_STATUS", "Glucose meter device and sensor status");
        term(PART_PHD_DM, 29152, "MDC_CTXT_GLU_EXERCISE", "Exercise intensity");
        term(PART_PHD_DM, 29156, "MDC_CTXT_GLU_CARB", "Carbohydrate intake");
        term(PART_PHD_DM, 29160, "MDC_CTXT_GLU_CARB_BREAKFAST", "Carbohydrates, breakfast");
        term(PART_PHD_DM, 29164, "MDC_CTXT_GLU_CARB_LUNCH", "Carbohydrates, lunch");
        term(PART_PHD_DM, 29168, "MDC_CTXT_GLU_CARB_DINNER", "Carbohydrates, dinner");
        term(PART_PHD_DM, 29172, "MDC_CTXT_GLU_CARB_SNACK", "Carbohydrates, snack");
        term(PART_PHD_DM, 29176, "MDC_CTXT_GLU_CARB_DRINK", "Carbohydrates, drink");
        term(PART_PHD_DM, 29180, "MDC_CTXT_GLU_CARB_SUPPER", "Carbohydrates, supper");
        term(PART_PHD_DM, 29184, "MDC_CTXT_GLU_CARB_BRUNCH", "Carbohydrates, brunch");
        term(PART_PHD_DM, 29188, "MDC_CTXT_MEDICATION", "Medication");
        term(PART_PHD_DM, 29192, "MDC_CTXT_MEDICATION_RAPIDACTING", "Rapid-acting insulin");
        term(PART_PHD_DM, 29196, "MDC_CTXT_MEDICATION_SHORTACTING", "Short-acting insulin");
        term(PART_PHD_DM, 29200, "MDC_CTXT_MEDICATION_INTERMEDIATEACTING", "Intermediate-acting insulin");
        term(PART_PHD_DM, 29204, "MDC_CTXT_MEDICATION_LONGACTING", "Long-acting insulin");
        term(PART_PHD_DM, 29208, "MDC_CTXT_MEDICATION_PREMIX", "Pre-mixed insulin");
        term(PART_PHD_DM, 29212, "MDC_CTXT_GLU_HEALTH", "Health");
        term(PART_PHD_DM, 29216, "MDC_CTXT_GLU_HEALTH_MINOR", "Minor health issues");
        term(PART_PHD_DM, 29220, "MDC_CTXT_GLU_HEALTH_MAJOR", "Major health issues");
        term(PART_PHD_DM, 29224, "MDC_CTXT_GLU_HEALTH_MENSES", "During menses");
        term(PART_PHD_DM, 29228, "MDC_CTXT_GLU_HEALTH_STRESS", "Under stress");
        term(PART_PHD_DM, 29232, "MDC_CTXT_GLU_HEALTH_NONE", "No health issues");
        term(PART_PHD_DM, 29236, "MDC_CTXT_GLU_SAMPLELOCATION", "Sample location");
        term(PART_PHD_DM, 29240, "MDC_CTXT_GLU_SAMPLELOCATION_FINGER", "Sample location, finger");
        term(PART_PHD_DM, 29244, "MDC_CTXT_GLU_SAMPLELOCATION_AST", "Sample location, alternate site test");
        term(PART_PHD_DM, 29248, "MDC_CTXT_GLU_SAMPLELOCATION_EARLOBE", "Sample location, earlobe");
        term(PART_PHD_DM, 29252, "MDC_CTXT_GLU_SAMPLELOCATION_CTRLSOLUTION", "Sample location, control solution");
        term(PART_PHD_DM, 29256, "MDC_CTXT_GLU_MEAL", "Meal");
        term(PART_PHD_DM, 29260, "MDC_CTXT_GLU_MEAL_PREPRANDIAL", "Before a meal (preprandial)");
        term(PART_PHD_DM, 29264, "MDC_CTXT_GLU_MEAL_POSTPRANDIAL", "After a meal (postprandial)");
        term(PART_PHD_DM, 29268, "MDC_CTXT_GLU_MEAL_FASTING", "Fasting");
        term(PART_PHD_DM, 29272, "MDC_CTXT_GLU_MEAL_CASUAL", "Casual (snacks, drinks)");
        term(PART_PHD_DM, 29276, "MDC_CTXT_GLU_TESTER", "Tester");
        term(PART_PHD_DM, 29280, "MDC_CTXT_GLU_TESTER_SELF", "Tested by self");
        term(PART_PHD_DM, 29284, "MDC_CTXT_GLU_TESTER_HCP", "Tested by a health care professional");
        term(PART_PHD_DM, 29288, "MDC_CTXT_GLU_TESTER_LAB", "Tested by a laboratory");
        term(PART_PHD_DM, 29904, "MDC_BATTERY_STATUS", "Battery status");

        // ---- Partition 129: PHD health and fitness ----
        term(PART_PHD_HF, 119, "MDC_HF_ENERGY", "Energy expended");
    }

    private Mdc()
    {
    }

    private static void term(int partition, int code, String refId, String description)
    {
        long code32 = get32BitCode(partition, code);
        refIds.put(code32, refId);
        descriptions.put(code32, description);
        codesByRefId.put(refId, code32);
    }

    private static void unit(int code, String refId, String description, String ucum)
    {
        term(PART_DIM, code, refId, description);
        ucumUnits.put(get32BitCode(PART_DIM, code), ucum);
    }

    /**
     * Combines a partition and a 16-bit term code into the 32-bit nomenclature code.
     * For example, partition 8 and term code 4103 give 528391.
     * @param partition the nomenclature partition, e.g. 2 for SCADA
     * @param code the 16-bit term code within the partition
     * @return the 32-bit nomenclature code
     */
    public static long get32BitCode(int partition, int code)
    {
        return ((long) partition << 16) + code;
    }

    /**
     * Finds the 32-bit code of a reference identifier, e.g. "MDC_TIME_RES_ABS" gives 68222.
     * @param refId the reference identifier
     * @return the 32-bit nomenclature code, or null when the reference identifier is unknown
     */
    public static Long get32BitCodeFromReferenceId(String refId)
    {
        if (refId == null)
        {
            return null;
        }
        return codesByRefId.get(refId);
    }

    /**
     * Gives the reference identifier of a 32-bit code, e.g. 150021 gives
     * "MDC_PRESS_BLD_NONINV_SYS". CodeableConcept joins it with getStringFromCode as
     * "refid: description", so an unknown code gives a readable label instead of null:
     * "Unknown code " followed by the decimal code.
     * @param code the 32-bit nomenclature code
     * @return the reference identifier, never null
     */
    public static String getReferenceIdFromCode(long code)
    {
        String refId = refIds.get(code);
        return (refId != null) ? refId : "Unknown code " + code;
    }

    /**
     * Gives a short description of a 32-bit code, e.g. 150021 gives "Systolic blood pressure,
     * non-invasive". An unknown code gives its partition and term code instead, noting when the
     * term code is in the manufacturer-private range.
     * @param code the 32-bit nomenclature code
     * @return the description, never null
     */
    public static String getStringFromCode(long code)
    {
        String description = descriptions.get(code);
        if (description != null)
        {
            return description;
        }
        long termCode = code & 0xFFFFL;
        String text = "partition " + ((code >>> 16) & 0xFFFFL) + ", term code " + termCode;
        if (termCode >= FIRST_PRIVATE_TERM_CODE)
        {
            text += " (manufacturer-private term code)";
        }
        return text;
    }

    /**
     * Gives the UCUM form of a unit code, e.g. 266016 (MDC_DIM_MMHG) gives "mm[Hg]". Both the
     * 32-bit code (partition 4) and the bare 16-bit term code are accepted, so 2195 and 264339
     * both give "us".
     * @param unitCode the unit code, 32-bit or bare 16-bit
     * @return the UCUM string, or "" when the unit is unknown or has no UCUM form
     */
    public static String getUnitsAsUCUMString(long unitCode)
    {
        long code32 = (unitCode >= 0 && unitCode <= 0xFFFFL) ? get32BitCode(PART_DIM, (int) unitCode) : unitCode;
        String ucum = ucumUnits.get(code32);
        return (ucum != null) ? ucum : "";
    }
}
