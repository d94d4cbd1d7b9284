/*
 * Keeps a fixed dictionary of status-flag bits and answers name, description and state-flag
 * lookups for them. Each flag is keyed by a text code built from a bit number, a partition and a
 * numeric code. The static initializer calls makeCode once per flag, and makeCode writes the same
 * key into all four maps, so a key is in every map or in none. Callers either pass the three
 * numbers, which createVocab folds into the key, or pass an already combined code through the long
 * overloads. getAsn1CodesFromBits walks a raw 16- or 32-bit field from its top bit down and
 * returns keys that the lookup methods can then resolve.
 */
package com.lanlalor.codephg.fhir;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Every member is static, and every lookup depends on the static initializer below having filled
 * the maps when the class loads.
 */
public final class Asn1ToHL7 {

  /**
   * Each constant equals 0x8000 shifted right by the bit number of the matching spiro entry under
   * code 63258. For example, SPIRO_LEAK_DETECTED 0x0800 is 0x8000 >> 4 and pairs with
   * spiro-leak-detected at bit 4. getAsn1CodesFromBits reuses SPIRO_COUGH_DETECTED as its starting
   * mask.
   */
  public static final int SPIRO_COUGH_DETECTED = 0x8000;
  public static final int SPIRO_POOR_START_DETECTED = 0x4000;
  public static final int SPIRO_FLOW_CESSATION_DETECTED = 0x2000;
  public static final int SPIRO_EARLY_TERMINATION_DETECTED = 0x1000;
  public static final int SPIRO_LEAK_DETECTED = 0x0800;
  public static final int SPIRO_SUB_MAX_EFFORT_DETECTED = 0x0400;
  public static final int SPIRO_OBSTRUCTION_DETECTED = 0x0200;
  public static final int SPIRO_INCOMPLETE_EXHALATION_DETECTED = 0x0100;
  public static final int SPIRO_FVC_NOT_REPEATABLE = 0x0080;
  public static final int SPIRO_PEF_NOT_REPEATABLE = 0x0040;
  public static final int SPIRO_FEV1_NOT_REPEATABLE = 0x0020;

  /**
   * Maps a key to its short name. All four maps use keys from createVocab in the form
   * combinedCode.bit, and only makeCode writes to them, so after class initialization they are
   * only read.
   */
  private static final TreeMap<String, String> m_ASN1VocabMap = new TreeMap<>();
  /**
   * Holds the text for a key when its bit is set.
   */
  private static final TreeMap<String, String> m_ASN1DescriptionMap = new TreeMap<>();
  /**
   * Holds the text for a key when its bit is cleared; many entries store an empty string here,
   * which getASN1Description turns into its not-in-dictionary message.
   */
  private static final TreeMap<String, String> m_ASN1ClearedDescriptionMap = new TreeMap<>();
  /**
   * Marks flags whose cleared state is also meaningful; getAsn1CodesFromBits reports these keys
   * even when the bit is off.
   */
  private static final TreeMap<String, Boolean> m_ASN1isStateMap = new TreeMap<>();

  static {
    //Power status flags (2389)
      makeCode(0, 1, 2389, "onMains", "On main power", "Not on main power", true);
      // Partition 1 and code 2389 combine to 65536 + 2389 = 67925, so this entry is stored under
      // "67925.1". It and onMains above are state flags, so getAsn1CodesFromBits lists their keys
      // even when the bit is off.
      makeCode(1, 1, 2389, "onBattery", "On battery", "Not on battery", true);
      makeCode(8, 1, 2389, "chargingFull", "Charging at full rate", "Not charging at full rate");
      makeCode(9, 1, 2389, "chargingTrickle", "Trickle charging", "Not trickle charging");
      makeCode(10, 1, 2389, "chargingOff", "Not charging", "Charging is not turned off");

      //  Regulation Status flags
      makeCode(0, 8, 8066, "regulation-status", "Device is Unregulated", "Device is Regulated", true);

      //Measurement status flags (2375)
      makeCode(14, 1, 2375, "msmt-value-exceed-boundaries", "Measurement limits exceeded", "Measurement within limits");
      makeCode(15, 1, 2375, "msmt-state-ann-inhibited", "Limit detection is off", "Limit detection is on");

      //Time capability and time state flags (2683)
      makeCode(0, 1, 2683, "mds-time-capab-real-time-clock", "real time clock supported", "");
      // Keys in this group start with 68219 (65536 + 2683). Most of these entries store an empty
      // cleared text, so a cleared lookup for them gets the not-in-dictionary message.
      makeCode(1, 1, 2683, "mds-time-capab-set-clock", "setting the time supported", "");
      makeCode(2, 1, 2683, "mds-time-capab-relative-time", "relative time supported", "");
      makeCode(3, 1, 2683, "mds-time-capab-high-res-relative-time", "hi res relative time supported", "");
      makeCode(4, 1, 2683, "mds-time-capab-sync-abs-time", "syncing absolute time supported", "");
      makeCode(5, 1, 2683, "mds-time-capab-sync-rel-time", "syncing relative time supported", "");
      makeCode(6, 1, 2683, "mds-time-capab-sync-hi-res-relative-time", "syncing hi res relative time supported", "syncing hi res relative time not supported");
      makeCode(7, 1, 2683, "mds-time-capab-bo-time", "base offset time supported", "base offset time not supported");
      makeCode(8, 1, 2683, "mds-time-state-abs-time-synced", "absolute time synced", "");
      makeCode(9, 1, 2683, "mds-time-state-rel-time-synced", "relative time synced", "");
      makeCode(10, 1, 2683, "mds-time-state-hi-res-relative-time-synced", "hi-res relative time synced", "");
      makeCode(11, 1, 2683, "mds-time-mgr-set-time", "manager requested to set the time", "");
      makeCode(12, 1, 2683, "mds-time-capab-sync-bo-time", "syncing base offset time supported", "");
      makeCode(13, 1, 2683, "mds-time-state-bo-time-synced", "base offset time synced", "");
      makeCode(14, 1, 2683, "mds-time-state-bo-time-UTC-aligned", "base offset time UTC aligned", "");
      makeCode(15, 1, 2683, "mds-time-dst-rules-enabled", "DST rules understood", "DST rules not understood");

  /*  ******************************************************************
   * Alarm limits status flags ASN.1 2310
   * These are the flags related to the high and low limits
   * ******************************************************************/
      makeCode(0, 1, 2310, "lim-alert-off", "all alerts (both high and low) are off", "one of the high and low may be on", true);
      // Uses the prefix 67846 (65536 + 2310). These three are state flags, so getAsn1CodesFromBits
      // always reports their keys.
      makeCode(1, 1, 2310, "lim-low-off", "low-limit detection is off", "low-limit detection is on", true);
      makeCode(2, 1, 2310, "lim-high-off", "high-limit detection is off", "high-limit detection is on", true);

    /*  ***************************************************************************
     * Sensor and signal status flags (19532)
     *  ***************************************************************************/
      makeCode(0, 2, 19532, "sensor-disconnected", "Device not connected to sensor", "");
      // Partition 2 puts these under 131072 + 19532 = 150604, so this key is "150604.1". The same
      // name reappears under other codes with different keys.
      makeCode(1, 2, 19532, "sensor-malfunction", "Sensor has malfunctioned", "");
      makeCode(2, 2, 19532, "sensor-displaced", "Sensor is incorrectly placed on user", "");
      makeCode(3, 2, 19532, "sensor-unsupported", "Device connected to unsupported sensor", "");
      makeCode(4, 2, 19532, "sensor-off", "Sensor not connected to user", "");
      makeCode(5, 2, 19532, "sensor-interference", "Sensor experiencing interference", "");
      makeCode(6, 2, 19532, "signal-searching", "Signal analysis is currently in progress", "");
      makeCode(7, 2, 19532, "signal-pulse-questionable", "Questionable pulse detected", "");
      makeCode(8, 2, 19532, "signal-non-pulsatile", "Non pulsatile signal detected", "");
      makeCode(9, 2, 19532, "signal-erratic", "Signal is erratic", "");
      makeCode(10, 2, 19532, "signal-low-perfusion", "Signal experiencing low perfusion", "");
      makeCode(11, 2, 19532, "signal-poor", "Signal is poor", "");
      makeCode(12, 2, 19532, "signal-inadequate", "Signal is inadequate", "");
      makeCode(13, 2, 19532, "signal-processing-irregularity", "Signal processing experiencing irregularity", "");
      makeCode(14, 2, 19532, "device-equipment-malfunction", "Device malfunction has occurred", "");
      makeCode(15, 2, 19532, "device-extended-update", "Extended display update in progress", "");

      //Pulse quality info (19533)
      makeCode(0, 2, 19533, "pulse-qual-nominal", "No abnormalities detected", "");
      // Uses the prefix 150605, one above the previous group because only the code differs, by
      // one.
      makeCode(1, 2, 19533, "pulse-qual-marginal", "Pulse perfusion or quality marginal", "");
      makeCode(2, 2, 19533, "pulse-qual-minimal", "Pulse perfusion or quality minimal", "");
      makeCode(3, 2, 19533, "pulse-qual-unacceptable", "Pulse perfusion or quality unacceptable", "");

    /*  ***************************************************************************
     * lead wire status flags (21976)
     *  ***************************************************************************/
      makeCode(0, 128, 21976,
              "leadwire-loss",
              "loss of unspecified lead wire or electrode connection", "");
      // Partition 128 shifts to 8388608, so keys in this group start with 8410584 (8388608 +
      // 21976).
      makeCode(1, 128, 21976,
              "leadsignal-loss",
              "loss of unspecified lead signal", "");
      makeCode(
              2, 128, 21976,
              "leadwire-loss-first-lead",
              "loss of 1st lead wire or electrode connection", "");
      makeCode(
              3, 128, 21976,
              "leadsignal-loss-first-lead",
              "loss of 1st lead signal", "");
      makeCode(
              4, 128, 21976,
              "leadwire-loss-second-lead",
              "loss of 2nd lead wire or electrode connection", "");
      makeCode(
              5, 128, 21976,
              "leadsignal-loss-second-lead",
              "loss of 2nd lead signal", "");
      makeCode(
              6, 128, 21976,
              "leadwire-loss-third-lead",
              "loss of 3rd lead wire or electrode connection", "");
      makeCode(
              7, 128, 21976,
              "leadsignal-loss-third-lead",
              "loss of 3rd lead signal", "");

    /*  ***************************************************************************
     * Metric Supplemental Status Flags (29144)
     *  ***************************************************************************/
      makeCode(0, 128, 29144, "device-battery-low", "Battery low", "");
      // Uses the prefix 8417752. This name matches the 19532 entry, but its key is "8417752.1", so
      // the two never collide.
      makeCode(1, 128, 29144, "sensor-malfunction", "Sensor has malfunctioned", "");
      makeCode(2, 128, 29144, "sensor-sample-size-insufficient", "Not enough blood in sample", "");
      makeCode(3, 128, 29144, "sensor-strip-insertion", "Strip inserted incorrectly", "");
      makeCode(4, 128, 29144, "sensor-strip-type-incorrect", "Strip not correct type", "");
      makeCode(5, 128, 29144, "sensor-result-too-high", "Value too high", "");
      makeCode(6, 128, 29144, "sensor-result-too-low", "Value too low", "");
      makeCode(7, 128, 29144, "sensor-temp-too-high", "Temperature too high", "");
      makeCode(8, 128, 29144, "sensor-temp-too-low", "Temperature too low", "");
      makeCode(9, 128, 29144, "sensor-read-interrupt", "Process interrupted", "");
      makeCode(10, 128, 29144, "device-gen-fault", "General device fault", "");
      makeCode(11, 128, 29144, "sensor-temp-out-of-range", "Temperature out of range", "");

    /*  ***************************************************************************
     * INR Metric Specific Status Flags (29301)
     *  ***************************************************************************/
      makeCode(0, 128, 29301, "inr-device-battery-low", "Battery low", "");
      // Uses the prefix 8417909 (8388608 + 29301).
      makeCode(1, 128, 29301, "inr-sensor-malfunction", "Sensor has malfunctioned", "");
      makeCode(2, 128, 29301, "inr-sensor-sample-size-insufficient", "Not enough blood in sample", "");
      makeCode(3, 128, 29301, "inr-sensor-strip-insertion", "Strip inserted incorrectly", "");
      makeCode(4, 128, 29301, "inr-sensor-strip-type-incorrect", "Strip not correct type", "");
      makeCode(5, 128, 29301, "inr-sensor-result-too-high", "Value too high", "");
      makeCode(6, 128, 29301, "inr-sensor-result-too-low", "Value too low", "");
      makeCode(7, 128, 29301, "inr-sensor-temp-too-high", "Temperature too high", "");
      makeCode(8, 128, 29301, "inr-sensor-temp-too-low", "Temperature too low", "");
      makeCode(9, 128, 29301, "inr-sensor-read-interrupt", "Process interrupted", "");
      makeCode(10, 128, 29301, "inr-device-gen-fault", "General device fault", "");
      makeCode(11, 128, 29301, "inr-sensor-calibration-due", "Calibration is due", "");

    /*  ***************************************************************************
     * General Device Status (20000)
     *  ***************************************************************************/
      makeCode(0, 128, 20000, "device-status-undetermined", "Undetermined device status event", "");
      // Uses the prefix 8408608 (8388608 + 20000). Bits such as 2 to 4 have no entry, so their
      // names and descriptions come back as the not-in-dictionary texts and getASN1isState gives
      // null.
      makeCode(1, 128, 20000, "device-status-reset", "Device reset", "");
      makeCode(5, 128, 20000, "device-status-error", "Device error", "");
      makeCode(6, 128, 20000, "device-status-error-mechanical", "Mechanical error", "");
      makeCode(7, 128, 20000, "device-status-error-electronic", "Electronic error", "");
      makeCode(8, 128, 20000, "device-status-error-software", "Software error", "");
      makeCode(9, 128, 20000, "device-status-error-battery", "Battery error", "");
      makeCode(15, 128, 20000, "device-status-service", "Service required", "");
      makeCode(16, 128, 20000, "device-status-service-time-sync-required", "Time-sync service required", "");
      makeCode(17, 128, 20000, "device-status-service-calibration-required", "Calibration required", "");
      makeCode(18, 128, 20000, "device-status-service-replenishment-required", "Replenishment required", "");
      makeCode(25, 128, 20000, "device-status-battery-low", "Battery too low", "");
      makeCode(26, 128, 20000, "device-status-battery-depleted", "Battery depleted", "");
      makeCode(27, 128, 20000, "device-status-battery-replaced", "Battery replaced", "");
      makeCode(28, 128, 20000, "device-status-battery-interrupted", "Battery interrupted", "");


    /* **************************************************************************
     * Continuous glucose sensor status flags (29452)
     *  ***************************************************************************/
      makeCode(0, 128, 29452, "sensor-session-stopped", "Session stopped", "");
      // Uses the prefix 8418060 (8388608 + 29452); bit 1 has no entry.
      makeCode(2, 128, 29452, "sensor-type-incorrect", "Sensor type incorrect for device", "");
      makeCode(3, 128, 29452, "sensor-malfunction", "Sensor malfunction", "");
      makeCode(4, 128, 29452, "device-specific-alert", "Device Specific Alert", "");
      makeCode(7, 128, 29452, "sensor-calibration-not-allowed", "Calibration not allowed", "");
      makeCode(8, 128, 29452, "sensor-calibration-recommended", "Calibration recommended", "");
      makeCode(9, 128, 29452, "sensor-calibration-required", "Calibration required", "");
      makeCode(10, 128, 29452, "sensor-temp-too-high", "Temperature too high for valid result", "");
      makeCode(11, 128, 29452, "sensor-temp-too-low", "Temperature too low for valid result", "");
      makeCode(12, 128, 29452, "sensor-result-below-patient-low", "Sensor result below the Patient Low level", "");
      makeCode(13, 128, 29452, "sensor-result-above-patient-high", "Sensor result above the Patient High level", "");
      makeCode(14, 128, 29452, "sensor-low-hypo", "Sensor result below the Hypo level", "");
      makeCode(15, 128, 29452, "sensor-high-hyper", "Sensor result above the Hyper level", "");
      makeCode(16, 128, 29452, "sensor-rate-decrease-exceeded", "Sensor rate of decrease exceeded", "");
      makeCode(17, 128, 29452, "sensor-rate-increase-exceeded", "Sensor rate of increase exceeded", "");
      makeCode(18, 128, 29452, "sensor-result-too-low", "Sensor result lower than the device can process", "");
      makeCode(19, 128, 29452, "sensor-result-too-high", "Sensor result higher than the device can process", "");
      makeCode(20, 128, 29452, "sensor-com-out-of-range", "Sensor communication is out of range", "");

      //  ***********************************************************************
      // Battery status flags (29904)
      //  ***********************************************************************
      makeCode(
        0, 128, 29904,
          "Battery-status-Undetermined",
          "Battery status is undetermined", "Battery status determined", true);
      // Uses the prefix 8418512 (8388608 + 29904). Every entry in this group is a state flag with
      // both texts filled, so both a set and a cleared lookup return real text.
      makeCode(1, 128, 29904, "Battery-present",
          "Battery present", "Battery absent", true);
      makeCode(2, 128, 29904, "Battery-active",
          "Battery active", "Battery offline", true);
      makeCode(3, 128, 29904, "Battery-charging",
          "Battery charging", "Battery not charging", true);
      makeCode(4, 128, 29904, "Battery-fullyCharged",
          "Battery fullyCharged", "Battery is not fullyCharged", true);
      makeCode(5, 128, 29904, "Battery-disposable",
          "Battery is disposable", "Battery is not disposable", true);
      makeCode(6, 128, 29904, "Battery-rechargeable",
          "Battery rechargeable", "Battery is not rechargeable", true);
      makeCode(7, 128, 29904, "Battery-overTemperature",
          "Battery is overheated", "Battery temperature ok", true);
      makeCode(8, 128, 29904, "Battery-faulty",
          "Battery is faulty", "Battery functional", true);
      makeCode(9, 128, 29904, "Battery-incompatible",
          "Battery is incompatible", "Battery compatible", true);

      // Uses the prefix 8410608 (8388608 + 22000); none of these are state flags.
      makeCode(0, 128, 22000, "body-movement",
          "Too much body movement detected", "");
      makeCode(1, 128, 22000, "cuff-too-loose", "Cuff was too loose", "");
      makeCode(2, 128, 22000, "irregular-pulse",
          "Irregular pulse was detected", "");
      makeCode(3, 128, 22000, "pulse-over-range-limit",
          "Pulse was over range limit", "");
      makeCode(4, 128, 22000, "pulse-under-range-limit",
          "Pulse was under range limit", "");
      makeCode(5, 128, 22000, "improper-body-position",
          "Improper body position", "");

      //spirometry types
      makeCode(0, 2, 63258, "spiro-cough-detected",
              "Cough Detected", "");
      // Uses the prefix 194330 (131072 + 63258). Each bit here matches a SPIRO_ constant equal to
      // 0x8000 >> bit, so bit 1 pairs with SPIRO_POOR_START_DETECTED 0x4000.
      makeCode(1, 2, 63258, "spiro-poor-start-detected",
              "Poor Start of test detected", "");
      makeCode(2, 2, 63258, "spiro-flow-cessation-detected",
              "Airflow cessation detected", "");
      makeCode(3, 2, 63258, "spiro-early-termination-detected",
              "The effort terminated to early", "");
      makeCode(4, 2, 63258, "spiro-leak-detected",
              "Leaking of the airflow detected", "");
      makeCode(5, 2, 63258, "spiro-sub-maximal-effort-detected",
              "Effeot was not maximal though out", "");
      makeCode(6, 2, 63258, "spiro-obstruction-detected",
              "Tounge, mouthpiece, or other obstruction detected", "");
      makeCode(7, 2, 63258, "spiro-incomplete-exhalation-detected",
              "Incomplete exhalation detected", "");
      makeCode(8, 2, 63258, "spiro-fvc-not-repeated",
              "Forced vital capacity values inconsistent", "");
      makeCode(9, 2, 63258, "spiro-pef-not-repeated",
              "Peak-flow values inconsistent", "");
      makeCode(10, 2, 63258, "spiro-fev1-not-repeated",
              "Forced volume after 1 second inconsistent", "");

  }

  /**
   * Builds the key from all three numbers. For example, bit 1, partition 1 and code 2389 give
   * "67925.1", which resolves to onBattery.
   */
  public static String getASN1Name(int bit, int partition, int asn1Code) {
    return getASN1Name(createVocab(bit, partition, asn1Code));

  }

  /**
   * Treats asn1Code as an already combined code, so (0, 67925) yields the same key "67925.0" as
   * the three-argument form with partition 1 and code 2389. Passing the bare 2389 here would not
   * match any entry.
   */
  public static String getASN1Name(int bit, int asn1Code) {
    return getASN1Name(createVocab(bit, asn1Code));

  }

  /**
   * A missing key and an empty name both give the fixed text below instead of null, so callers
   * cannot tell the two apart by the return value.
   */
  public static String getASN1Name(String vocabCode) {
      String name =  m_ASN1VocabMap.get(vocabCode);
      if ((name == null) || (name.isEmpty())){
          return "Name is not in dictionary";
      }
      return name;

  }

  public static String getASN1Description(
          boolean isSet, int bit, int partition, int asn1Code){
      String vocabCode = createVocab(bit, partition, asn1Code);
      return getASN1Description(
            isSet, vocabCode
      );
  }

  /**
   * Like the int overload, asn1Code here must be the combined prefix, not the bare code.
   */
  public static String getASN1Description(
          boolean isSet, int bit, long asn1Code){
      String vocabCode = createVocab(bit, asn1Code);
      return getASN1Description(
            isSet, vocabCode
      );
  }

  /**
   * isSet chooses between the set and cleared maps. A flag registered with an empty cleared text,
   * such as mds-time-capab-set-clock, returns "Description is not in dictionary" when asked with
   * isSet false, even though its key exists.
   */
  public static String getASN1Description(
          boolean isSet, String vocabCode
  ){
      String description = (
            (isSet)?
            m_ASN1DescriptionMap:
                m_ASN1ClearedDescriptionMap
      ).get(vocabCode);
      if ((description == null) || (description.isEmpty())){
          return "Description is not in dictionary";
      }
      return description;
  }

  public static Boolean getASN1isState(int bit, int partition, int asn1Code) {
      String vocabCode = createVocab(bit, partition, asn1Code);
      // Returns null for an unknown key, unlike the name and description lookups, which return
      // fallback text.
      return m_ASN1isStateMap.get(vocabCode);
  }

  /**
   * asn1Code is the combined prefix, as in the other long overloads.
   */
  public static Boolean getASN1isState(int bit, long asn1Code) {
      String vocabCode = createVocab(bit, asn1Code);
      return m_ASN1isStateMap.get(vocabCode);
  }

  public static Boolean getASN1isState(String vocabCode) {
      return m_ASN1isStateMap.get(vocabCode);
  }

  /**
   * Registers the flag as not a state flag.
   */
  private static void makeCode(
          int bit, int partition, int asn1Code, String asn1Name, 
          String asn1DescriptionWhenSet, String asn1DescriptionWhenCleared
  ){
      makeCode(
          bit, partition, asn1Code, asn1Name,
          asn1DescriptionWhenSet, asn1DescriptionWhenCleared, false
      );
  }
  
  /**
   * Writes one entry to each of the four maps under the same key, so a repeated key would
   * overwrite all four earlier values. Names need not be unique: sensor-malfunction is stored
   * under three keys.
   */
  private static void makeCode(
          int bit, int partition, int asn1Code, String asn1Name, 
          String asn1DescriptionWhenSet, String asn1DescriptionWhenCleared,
          boolean isStateVar
  ){
    String vocabCode = createVocab(bit, partition, asn1Code);
    m_ASN1VocabMap.put(vocabCode, asn1Name);
    m_ASN1DescriptionMap.put(vocabCode, asn1DescriptionWhenSet);
    m_ASN1ClearedDescriptionMap.put(vocabCode, asn1DescriptionWhenCleared);
    m_ASN1isStateMap.put(vocabCode, isStateVar);

  }

   /**
    * Shifts partition into the bits above 16 and adds the code, using long arithmetic so a large
    * partition cannot overflow int. For example, partition 128, code 29144 and bit 5 give 128 *
    * 65536 + 29144 = 8417752 and the key "8417752.5".
    */
   public static String createVocab(int bit, int partition, int asn1Code){
    long x = ((long)partition) << 16;
    x = x + asn1Code;
    return x + "." + bit;
  }

  /**
   * Uses asn1Code as the whole prefix, so the caller must already have combined partition and
   * code.
   */
  public static String createVocab(int bit, long asn1Code){
      return asn1Code + "." + bit;
  }

  /**
   * Turns a raw status word into dictionary keys, with partition as the combined prefix such as
   * 67925. Bit index 0 is the most significant bit of the chosen width. For is32 false and bits
   * 0x8001 with prefix 67925, it returns "67925.0" (bit on and a state flag), "67925.1" (state
   * flag, bit off) and "67925.15" (bit on, though unregistered).
   */
  public static List<String> getAsn1CodesFromBits(
      long partition, int bits, boolean is32
  ) {
    List<String> items = new ArrayList<>();
    // Unless is32 is set, only the low 16 bits are examined.
    int numBits = (is32)?32:16;
    // For 32 bits the start mask is 0x8000 << 16 = 0x80000000, the sign bit of an int.
    int mask = (is32)?SPIRO_COUGH_DETECTED << 16:SPIRO_COUGH_DETECTED;
    for (int i = 0; i < numBits; i++) {
      boolean isBitOn = ((bits & mask) != 0);
      String vocab = createVocab(i, partition);
      // This is null for keys not in the dictionary, so the next step treats them as non-state.
      Boolean isState = Asn1ToHL7.getASN1isState(vocab);
      if (isState == null) {
        isState = false;
      }
      // State flags are kept even when their bit is off, so callers can report the cleared
      // description.
      if (isBitOn || isState) {
        items.add(vocab);
      }
      // The unsigned shift moves the negative 32-bit start mask one place right without copying
      // the sign bit into the high bits.
      mask = mask >>> 1;
    }
    return items;

  }

    /**
     * Uses the same bit numbering as getAsn1CodesFromBits, where position 0 is the top bit of a
     * 16- or 32-bit field. With is32 false, position 4 tests 0x8000 >> 4 = 0x0800.
     */
    public static boolean getBitSetting(int bitPosition, int bitMap, boolean is32 ) {
        // The 32-bit mask is a long literal so it stays positive; an int 0x80000000 would be
        // negative, and its signed shift would fill in ones.
        long mask = (is32)?0x80000000L:0x8000;
        // Positions from the field width up to 63 shift the mask to zero, so the result is false.
        mask = mask >> bitPosition;
        // bitMap widens to long with sign extension, which has no effect because the mask has no
        // bits above 31.
        return ((bitMap & mask) != 0);
    }
}
