/*
 * Models one measurement as an abstract base holding the fields every kind shares. Three nested
 * kinds (Numeric, EnumBits, CompoundNumeric) extend it, and Component holds the parts of a
 * compound value. Each kind's constructor passes its own tag to the base, and its toJson starts
 * from the base's object and adds its own keys, so the base keys appear in every result. Type,
 * unit and supplemental codes are ints read as unsigned 32-bit values and written as non-negative
 * longs. A status is written only when it fits in 16 unsigned bits, so MEASUREMENT_STATUS_NOT_USED
 * leaves it out.
 */
package dk.jalrolix.phg.device_communication.api;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java object representation of a metric. Can be either Numeric, EnumBits, or Compound Numeric.
 */
public abstract class Metric {

  /**
   * Stores every argument as given, with no checks. The supplementalTypeCodes array is kept by
   * reference, so later changes the caller makes to it show up in toJson and
   * getSupplementalTypeCodes.
   */
  protected Metric(
      String metricId,
      int measurementTypeCode,
      int[] supplementalTypeCodes,
      String agentTimeStamp,
      String timeOfMeasurementReception,
      int measurementStatus,
      String subclass) {
    this.metricId = metricId;
    this.measurementTypeCode = measurementTypeCode;
    this.supplementalTypeCodes = supplementalTypeCodes;
    this.agentTimeStamp = agentTimeStamp;
    this.timeOfMeasurementReception = timeOfMeasurementReception;
    this.measurementStatus = measurementStatus;
    this.subclass = subclass;
  }

  /**
   * Sentinel the subclass constructors document for an absent status; toJson omits any status
   * outside 0 to 65535, and this value is one of them.
   */
  public static final int MEASUREMENT_STATUS_NOT_USED = -1;
  private final String metricId;
  private int measurementTypeCode;
  private int[] supplementalTypeCodes;
  private String agentTimeStamp;
  private String timeOfMeasurementReception;
  private int measurementStatus;
  private String subclass;

  /**
   * Builds a fresh JSONObject on each call. The agent time stamp, supplemental codes and status
   * are written only when present or in range; metricId, measurementTypeCode, reception time and
   * subclass are put without a check.
   */
  JSONObject toJson() throws JSONException {
    JSONObject child = new JSONObject();
    child.put("metricId", metricId);
    // A type code stored as -1 (all 32 bits set) is written as 4294967295 rather than as a
    // negative number.
    child.put("measurementTypeCode", Integer.toUnsignedLong(measurementTypeCode));
    if (agentTimeStamp != null) {
      child.put("agentTimeStamp", agentTimeStamp);
    }
    child.put("timeOfMeasurementReception", timeOfMeasurementReception);
    child.put("subclass", subclass);
    // A null or empty array leaves the key out altogether instead of writing an empty array.
    if (supplementalTypeCodes != null && supplementalTypeCodes.length > 0) {
      JSONArray array = new JSONArray();
      for (int code : supplementalTypeCodes) {
        // Encoded as non-negative unsigned long
        array.put(Integer.toUnsignedLong(code));
      }
      child.put("supplementalTypeCodes", array);
    }
    // Example: -1 fails the lower bound and 70000 fails the upper bound, so both are left out; 0
    // and 65535 are written.
    if (measurementStatus >= 0 && measurementStatus <= 65535) {
      child.put("measurementStatus", measurementStatus);
    }
    return child;
  }

  public String getAgentTimeStamp() {
    return agentTimeStamp;
  }

  /**
   * Returns measurement status, -1 if status is not present.
   *
   * @return measurement status, -1 if status is not present.
   */
  public int getMeasurementStatus() {
    return measurementStatus;
  }

  public int getMeasurementTypeCode() {
    return measurementTypeCode;
  }

  public String getMetricId() {
    return metricId;
  }

  public String getSubclass() {
    return subclass;
  }

  public int[] getSupplementalTypeCodes() {
    return supplementalTypeCodes;
  }

  public String getTimeOfMeasurementReception() {
    return timeOfMeasurementReception;
  }

  /**
   * Single value kept as the caller's string and written unchanged under value; its unit is
   * written as an unsigned unitCode.
   */
  public static class Numeric extends Metric {

    private String value;
    private int unit;

    /**
     * @param measurementStatus -1 if will not be used
     */
    public Numeric(
        String metricId,
        int measurementTypeCode,
        int[] supplementalTypeCodes,
        String agentTimeStamp,
        String timeOfMeasurementReception,
        int measurementStatus,
        String value,
        int unit) {
      super(
          metricId,
          measurementTypeCode,
          supplementalTypeCodes,
          agentTimeStamp,
          timeOfMeasurementReception,
          measurementStatus,
          "Numeric");
      this.value = value;
      this.unit = unit;
    }

    @Override
    JSONObject toJson() throws JSONException {
      JSONObject child = super.toJson();
      child.put("value", value);
      child.put("unitCode", Integer.toUnsignedLong(unit));
      return child;
    }

    public int getUnit() {
      return unit;
    }

    public String getValue() {
      return value;
    }
  }

  public static class EnumBits extends Metric {

    private int value;
    private boolean is32bits;

    /**
     * @param measurementStatus -1 if will not be used
     */
    public EnumBits(
        String metricId,
        int measurementTypeCode,
        int[] supplementalTypeCodes,
        String agentTimeStamp,
        String timeOfMeasurementReception,
        int measurementStatus,
        int value,
        boolean is32bits) {
      super(
          metricId,
          measurementTypeCode,
          supplementalTypeCodes,
          agentTimeStamp,
          timeOfMeasurementReception,
          measurementStatus,
          "EnumBits");
      this.value = value;
      this.is32bits = is32bits;
    }

    @Override
    JSONObject toJson() throws JSONException {
      JSONObject child = super.toJson();
      // Example: a value of -1 gives 4294967295 when is32bits is true, and -1 & 0xFFFF = 65535
      // when it is false, so only the low 16 bits survive in the 16-bit case.
      child.put("value", is32bits ? Integer.toUnsignedLong(value) :
          // Erasing bits above 15
          value & 0xFFFF);
      child.put("is32Bits", is32bits);
      return child;
    }

    public boolean getIs32bits() {
      return is32bits;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * components must not be null, since toJson iterates it directly and a null collection throws
   * NullPointerException there.
   */
  public static class CompoundNumeric extends Metric {

    private Collection<Component> components;

    /**
     * @param measurementStatus -1 if will not be used
     */
    public CompoundNumeric(
        String metricId,
        int measurementTypeCode,
        int[] supplementalTypeCodes,
        String agentTimeStamp,
        String timeOfMeasurementReception,
        int measurementStatus,
        Collection<Component> components) {
      super(
          metricId,
          measurementTypeCode,
          supplementalTypeCodes,
          agentTimeStamp,
          timeOfMeasurementReception,
          measurementStatus,
          "CompoundNumeric");
      this.components = components;
    }

    @Override
    JSONObject toJson() throws JSONException {
      JSONObject child = super.toJson();
      JSONArray componentsArray = new JSONArray();
      // Components are written in the collection's iteration order, each as its own object.
      // Component's private fields can be read here because both classes are nested in Metric.
      for (Component component : components) {
        JSONObject componentObj = new JSONObject();
        componentObj.put("measurementTypeCode",
            Integer.toUnsignedLong(component.measurementTypeCode));
        componentObj.put("value", component.value);
        componentObj.put("unitCode", Integer.toUnsignedLong(component.unit));
        componentsArray.put(componentObj);
      }
      child.put("components", componentsArray);
      return child;
    }

    public Collection<Component> getComponents() {
      return components;
    }
  }

  /**
   * Has no setters, so its fields are set only by the constructor.
   */
  public static class Component {

    private int measurementTypeCode;
    private String value;
    private int unit;

    public Component(int measurementTypeCode, String value, int unit) {
      this.measurementTypeCode = measurementTypeCode;
      this.value = value;
      this.unit = unit;
    }

    public int getMeasurementTypeCode() {
      return measurementTypeCode;
    }

    public int getUnit() {
      return unit;
    }

    public String getValue() {
      return value;
    }
  }
}
