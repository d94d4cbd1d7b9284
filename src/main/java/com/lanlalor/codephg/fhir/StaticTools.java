/*
 * Static helpers that the FHIR model classes in this package use to move their fields to and from
 * minimal-json objects. The handle* writers skip null or empty elements, serialize the rest with
 * createJsonObject, and attach the array under the given key only when something survived; they
 * modify and return the caller's own JsonObject. Most get*FromJson readers look up a key, check
 * its JSON type, delegate to the target type's static deSerialize, and turn a missing key, wrong
 * type, empty result or caught exception into null. Caught exceptions are printed to standard
 * output instead of being rethrown, so callers only need to branch on null.
 */
package com.lanlalor.codephg.fhir;

import com.lanlalor.codephg.inter.MderFloat;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

import java.util.ArrayList;

/**
 * Holds no state; every method is static and, apart from parseJsonString, package-private, so it
 * can be called in any order from the model classes.
 */
public class StaticTools {

  /**
   * Collapses "" to null so that null is the only "unset" marker a model field can hold; any
   * non-empty string, including one of only spaces, is returned as is.
   */
  static String setString(String string) {
    String stringReturn = null;
    if (string != null && !string.isEmpty()) {
      stringReturn = string;
    }
    return stringReturn;
  }

  /**
   * A MderFloat that reports isSpecialValue is treated the same as an absent one and becomes null.
   */
  static MderFloat setMderFloat(MderFloat mderFloat) {
    MderFloat mderFloatReturn = null;
    if (mderFloat != null && !mderFloat.isSpecialValue()) {
      mderFloatReturn = mderFloat;
    }
    return mderFloatReturn;
  }

  /**
   * The list itself must not be null, because the for-each loop would throw; null elements, empty
   * elements and elements whose createJsonObject returns null are skipped. The returned object is
   * jsonObjectIn itself, not a copy.
   */
  static JsonObject handleIdentifiers(ArrayList<Identifier> list, String jsonAtr,
                                      JsonObject jsonObjectIn) {
    JsonObject jsonObjectReturn = jsonObjectIn;
    JsonArray jsonArray = new JsonArray();
    JsonObject jsonObject;

    for (Identifier item : list) {
      if (item != null && !item.isEmpty()) {
        jsonObject = item.createJsonObject();
        if (jsonObject != null) {
          jsonArray.add(jsonObject);
        }
      }
    }
    // Adding only a non-empty array keeps keys like "identifier": [] out of the output, so an
    // all-empty list leaves jsonObjectIn unchanged.
    if (!jsonArray.isEmpty()) {
      jsonObjectReturn.add(jsonAtr, jsonArray);
    }
    return jsonObjectReturn;
  }

  /**
   * Same skip-empty-then-attach pattern as handleIdentifiers, applied to CodeableConcept elements.
   */
  static JsonObject handleCodeableConcepts(ArrayList<CodeableConcept> list, String jsonAtr,
                                           JsonObject jsonObjectIn) {
    JsonObject jsonObjectReturn = jsonObjectIn;
    JsonArray jsonArray = new JsonArray();
    JsonObject jsonObject;

    for (CodeableConcept item : list) {
      if (item != null && !item.isEmpty()) {
        jsonObject = item.createJsonObject();
        if (jsonObject != null) {
          jsonArray.add(jsonObject);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonObjectReturn.add(jsonAtr, jsonArray);
    }
    return jsonObjectReturn;
  }

  /**
   * Same skip-empty-then-attach pattern as handleIdentifiers, applied to Coding elements.
   */
  static JsonObject handleCodings(ArrayList<Coding> list, String jsonAtr, JsonObject jsonObjectIn) {
    JsonObject jsonObjectReturn = jsonObjectIn;
    JsonArray jsonArray = new JsonArray();
    JsonObject jsonObject;

    for (Coding item : list) {
      if (item != null && !item.isEmpty()) {
        jsonObject = item.createJsonObject();
        if (jsonObject != null) {
          jsonArray.add(jsonObject);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonObjectReturn.add(jsonAtr, jsonArray);
    }
    return jsonObjectReturn;
  }

  /**
   * Adds the strings themselves as JSON string values rather than objects; for example ["a", "",
   * null, "b"] is written as ["a","b"].
   */
  static JsonObject handleStrings(ArrayList<String> list, String jsonAtr, JsonObject jsonObjectIn) {
    JsonObject jsonObjectReturn = jsonObjectIn;
    JsonArray jsonArray = new JsonArray();

    for (String item : list) {
      if (item != null && !item.isEmpty()) {
        jsonArray.add(item);
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonObjectReturn.add(jsonAtr, jsonArray);
    }
    return jsonObjectReturn;
  }

  /**
   * Same skip-empty-then-attach pattern as handleIdentifiers, applied to Reference elements.
   */
  static JsonObject handleReferences(ArrayList<Reference> list, String jsonAtr,
                                     JsonObject jsonObjectIn) {
    JsonObject jsonObjectReturn = jsonObjectIn;
    JsonArray jsonArray = new JsonArray();
    JsonObject jsonObject;

    for (Reference item : list) {
      if (item != null && !item.isEmpty()) {
        jsonObject = item.createJsonObject();
        if (jsonObject != null) {
          jsonArray.add(jsonObject);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonObjectReturn.add(jsonAtr, jsonArray);
    }
    return jsonObjectReturn;
  }

  /**
   * Validates a space-separated list of numbers and returns the input unchanged, not reformatted,
   * or null if it fails. One "." anywhere sends the whole string through double parsing; otherwise
   * every token must be an int. So "1 2.5 3" passes as doubles, "1 2 x" fails, and "1e5" (no
   * point) fails the int path. A string of only spaces also fails, because split leaves no tokens.
   */
  static String setFhirDataString(String fhirDataString) {
    String string = setString(fhirDataString);
    if (string != null) {
      if (string.contains(".")) {
        if (getDoublesFromString(string) == null) {
          string = null;
        }
      }
      else {
        if (getIntegersFromString(string) == null) {
          string = null;
        }
      }
    }
    return string;
  }

  /**
   * Splits on single spaces, so repeated, leading or inner spaces yield empty tokens that are
   * skipped. Any token that does not parse aborts the loop before doubleArray is assigned, so the
   * whole result is null rather than partial.
   */
  static double[] getDoublesFromString(String string) {
    double[] doubleArray = null;

    if (string != null && !string.isEmpty()) {
      String[] stringArr = string.split(" ");
      if (stringArr.length > 0) {
        try {
          double[] tempDoubleArray = new double[stringArr.length];
          int count = 0;
          int length = 0;
          for (String item : stringArr) {
            if (item != null && !item.isEmpty()) {
              tempDoubleArray[count] = Double.parseDouble(item);
              count++;
            }
            length++;
          }
          // count tracks parsed tokens and length tracks all tokens. When they differ, the
          // oversized temp array is trimmed; e.g. "1.5  2" gives tokens ["1.5","","2"], count 2
          // and length 3, and returns [1.5, 2.0].
          if (count != length) {
            doubleArray = new double[count];
            System.arraycopy(tempDoubleArray, 0, doubleArray, 0, doubleArray.length);
          }
          else {
            doubleArray = tempDoubleArray;
          }
        }
        catch (NumberFormatException ex) {
            System.out.println("NumberFormatException " + ex.getMessage());
        }
      }
    }
    return doubleArray;
  }

  /**
   * Same splitting and trimming as getDoublesFromString, but Integer.parseInt rejects "2.0" and
   * values outside the int range, so either makes the result null.
   */
  static int[] getIntegersFromString(String string) {
    int[] intArray = null;

    if (string != null && !string.isEmpty()) {
      String[] stringArr = string.split(" ");
      if (stringArr.length > 0) {
        try {
          int[] tempIntArray = new int[stringArr.length];
          int count = 0;
          int length = 0;
          for (String item : stringArr) {
            if (item != null && !item.isEmpty()) {
              tempIntArray[count] = Integer.parseInt(item);
              count++;
            }
            length++;
          }
          if (count != length) {
            intArray = new int[count];
            System.arraycopy(tempIntArray, 0, intArray, 0, intArray.length);
          }
          else {
            intArray = tempIntArray;
          }
        }
        catch (NumberFormatException ex) {
          System.out.println("NumberFormatException " + ex.getMessage());
        }
      }
    }
    return intArray;
  }

  /**
   * Public entry point for turning raw JSON text into a JsonObject. Null or empty input and syntax
   * errors both yield null. The top-level value must be a JSON object: asObject on an array or
   * scalar throws UnsupportedOperationException, and this method does not catch it.
   */
  public static JsonObject parseJsonString(String stringJson) {
    JsonObject jsonObject;

    jsonObject = null;
    if (stringJson != null && !stringJson.isEmpty()) {
      try {
        jsonObject = Json.parse(stringJson).asObject();
      }
      catch (ParseException ex) {
          System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return jsonObject;
  }

  /**
   * getString returns the null default when the key is absent, and throws
   * UnsupportedOperationException when the value is not a JSON string (a number, say); that
   * exception is caught and gives null. Passing the value through setString also maps "" to null.
   */
  static String getStringFromJson(String jsonAtrName, JsonObject jsonObject) {
    String value;

    value = null;
    if (jsonObject != null && !jsonObject.isEmpty()) {
      if (jsonAtrName != null && !jsonAtrName.isEmpty()) {
        try {
          value = StaticTools.setString(jsonObject.getString(jsonAtrName, null));
        }
        catch (UnsupportedOperationException ex) {
          System.out.println("JSON UnsupportedOperationException " + ex.getMessage());
        }
      }
    }
    return value;
  }
  
  /**
   * Unlike its siblings, this method does not guard against a null jsonObject, so the caller must
   * supply one. A missing key or a non-string value gives null, and so does a DateTime that
   * reports isEmpty.
   */
  static DateTime getDateTimeFromJson(String jsonAtrName, JsonObject jsonObject) {
    DateTime dateTime = null;
    JsonValue jsonValue = jsonObject.get(jsonAtrName);

    if (jsonValue != null && jsonValue.isString()) {
      DateTime dateTimeTemp = DateTime.deSerialize(jsonValue.asString());
      if (!dateTimeTemp.isEmpty()) {
        dateTime = dateTimeTemp;
      }
    }
    return dateTime;
  }

  /**
   * Checks each token of a space-separated sample string and rebuilds it with single spaces. For
   * example "1  2.5 3" becomes "1 2.5 3". A single bad token ends in a caught
   * NumberFormatException and a null result, so no partial data is returned.
   */
  static String getSampledDataStringFromJson(String jsonAtrName, JsonObject jsonObject) {
    String stringData;

    stringData = null;
    if (jsonAtrName != null && !jsonAtrName.isEmpty()) {
      if (jsonObject != null && !jsonObject.isEmpty()) {
        try {
          String stringDataTemp = StaticTools.getStringFromJson(jsonAtrName, jsonObject);
          if (stringDataTemp == null) {
            // A missing, non-string or empty value leaves nothing to check, so this returns null
            // before the builder is used.
            return null;
          }
          String[] stringArr = stringDataTemp.split(" ");
          StringBuilder stringBuilder = new StringBuilder();
          for (String stringItem : stringArr) {
            if (stringItem == null || stringItem.isEmpty()) {
              continue;
            }
            // Unlike setFhirDataString, the choice between double and int is made per token, so "1
            // 2.5" accepts 1 as an int and 2.5 as a double.
            if (stringItem.contains(".")) {
              // The parsed value is discarded; the call exists only to throw on malformed tokens.
              Double.parseDouble(stringItem);
            }
            else {
              Integer.parseInt(stringItem);
            }
            stringBuilder.append(stringItem).append(" ");
          }
          // Each token is appended with a trailing space, so the last one is cut off. "1 2.5 3 "
          // has length 8 and substring(0, 7) gives "1 2.5 3". An empty builder means no usable
          // tokens and leaves null.
          if (stringBuilder.length() != 0) {
            stringData = stringBuilder.substring(0, stringBuilder.length() - 1);
          }
        }
        catch (UnsupportedOperationException ex) {
          System.out.println("JSON UnsupportedOperationException " + ex.getMessage());
        }
        catch (NumberFormatException ex) {
          System.out.println("JSON NumberFormatException " + ex.getMessage());
        }
      }
    }
    return stringData;
  }

  /**
   * A missing key gives null. A non-boolean value, including the string "true", makes asBoolean
   * throw UnsupportedOperationException, which is caught and gives null.
   */
  static Boolean getBooleanFromJson(String jsonAtrName, JsonObject jsonObject) {
    Boolean value;

    value = null;
    if (jsonObject != null && !jsonObject.isEmpty()) {
      if (jsonAtrName != null && !jsonAtrName.isEmpty()) {
        try {
          value = jsonObject.get(jsonAtrName) != null ? jsonObject.get(jsonAtrName).asBoolean() : null;
        }
        catch (UnsupportedOperationException ex) {
          System.out.println("JSON UnsupportedOperationException " + ex.getMessage());
        }
      }
    }
    return value;
  }

  /**
   * asInt throws UnsupportedOperationException for non-numbers and NumberFormatException for
   * numbers that are decimal or outside the int range (e.g. 2.5 or 3000000000); both are caught
   * and give null.
   */
  static Integer getIntegerFromJson(String jsonAtrName, JsonObject jsonObject) {
    Integer value;

    value = null;
    if (jsonObject != null && !jsonObject.isEmpty()) {
      if (jsonAtrName != null && !jsonAtrName.isEmpty()) {
        try {
          value = jsonObject.get(jsonAtrName) != null ? jsonObject.get(jsonAtrName).asInt() : null;
        }
        catch (UnsupportedOperationException ex) {
          System.out.println("JSON UnsupportedOperationException " + ex.getMessage());
        }
        catch (NumberFormatException ex) {
          System.out.println("JSON NumberFormatException "+ ex.getMessage());
        }
      }
    }
    return value;
  }

  /**
   * Builds a MderFloat from the literal JSON text instead of a parsed double, so no binary
   * rounding is introduced. For a decimal, fac becomes minus the number of digits after the point.
   * For an integer, fac stays 0, and values beyond the 32-bit bounds switch the type to DFLOAT.
   */
  static MderFloat getMderFloatFromJson(String jsonAtrName, JsonObject jsonObject) {
    MderFloat mderFloat = null;

    if (jsonObject != null && !jsonObject.isEmpty()) {
      if (jsonAtrName != null && !jsonAtrName.isEmpty()) {
        try {
          if (jsonObject.get(jsonAtrName) != null) {
            long val;
            int fac = 0;
            MderFloat.MderFloatType type = MderFloat.MderFloatType.FLOAT;
            // toString returns the JSON text of the value. A JSON string such as "1.5" keeps its
            // quotes, so parseLong fails and the result is null; exponent forms like 1e5 fail the
            // same way.
            String value = jsonObject.get(jsonAtrName).toString();
            if (value.contains(".")) {
              // Example: "12.34" becomes val 1234, and fac = 2 + 1 - 5 = -2. For "-1.5", val is
              // -15 and fac = 2 + 1 - 4 = -1.
              String removZero = value.replace(".", "");
              val = Long.parseLong(removZero);
              fac = value.indexOf(".") + 1 - value.length();
            }
            else {
              val = Long.parseLong(value);
              // The bounds are 4294967295 and -4294967296; only integers outside them are marked
              // DFLOAT. Decimal values keep FLOAT whatever their size.
              if (val > 0xFFFFFFFFL || val < -0x100000000L) {
                type = MderFloat.MderFloatType.DFLOAT;
              }
            }
            mderFloat = new MderFloat(fac, val, type);
          }
        }
        catch (NumberFormatException ex) {
          System.out.println("JSON NumberFormatException " + ex.getMessage());
        }
        catch (UnsupportedOperationException ex) {
          System.out.println("JSON UnsupportedOperationException " + ex.getMessage());
        }
      }
    }
    return mderFloat;
  }

  /**
   * Looks up a nested JSON object and hands it to Coding.deSerialize. A missing key or a
   * non-object value gives null through getDesiredJsonObject, as does an empty Coding. An
   * UnsupportedOperationException thrown while deserializing is printed and also gives null.
   */
  static Coding getCodingFromJson(String jsonAtrName, JsonObject jsonObject) {
    Coding coding = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        Coding codingTemp = Coding.deSerialize(jsonObjectNew);
        if (codingTemp != null && !codingTemp.isEmpty()) {
          coding = codingTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return coding;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to CodeableConcept.deSerialize.
   */
  static CodeableConcept getCodeableConceptFromJson(String jsonAtrName, JsonObject jsonObject) {
    CodeableConcept codeableConcept = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        CodeableConcept codeableConceptTemp = CodeableConcept.deSerialize(jsonObjectNew);
        if (codeableConceptTemp != null && !codeableConceptTemp.isEmpty()) {
          codeableConcept = codeableConceptTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return codeableConcept;
  }

  /**
   * Returns null for a null or empty container, a null or empty key, a missing key, or a value
   * that is not an object. This lets every single-object reader test one null instead of four
   * cases; note that an empty container {} also counts as absent.
   */
  private static JsonObject getDesiredJsonObject(JsonObject jsonObject, String jsonAtrName) {
    JsonObject jsonObjectReturn = null;

    if (jsonObject != null && !jsonObject.isEmpty()) {
      if (jsonAtrName != null && !jsonAtrName.isEmpty()) {
        JsonValue jsonValue = jsonObject.get(jsonAtrName);
        if (jsonValue != null && jsonValue.isObject()) {
          jsonObjectReturn = jsonValue.asObject();
        }
      }
    }
    return jsonObjectReturn;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to Identifier.deSerialize.
   */
  static Identifier getIdentifierFromJson(String jsonAtrName, JsonObject jsonObject) {
    Identifier identifier = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        Identifier identifierTemp = Identifier.deSerialize(jsonObjectNew);
        if (identifierTemp != null && !identifierTemp.isEmpty()) {
          identifier = identifierTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return identifier;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to Quantity.deSerialize.
   */
  static Quantity getQuantityFromJson(String jsonAtrName, JsonObject jsonObject) {
    Quantity quantity = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        Quantity quantityTemp = Quantity.deSerialize(jsonObjectNew);
        if (quantityTemp != null && !quantityTemp.isEmpty()) {
          quantity = quantityTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return quantity;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to Reference.deSerialize.
   */
  static Reference getReferenceFromJson(String jsonAtrName, JsonObject jsonObject) {
    Reference reference = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        Reference referenceTemp = Reference.deSerialize(jsonObjectNew);
        if (referenceTemp != null && !referenceTemp.isEmpty()) {
          reference = referenceTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return reference;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to Range.deSerialize.
   */
  static Range getRangeFromJson(String jsonAtrName, JsonObject jsonObject) {
    Range range = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        Range rangeTemp = Range.deSerialize(jsonObjectNew);
        if (rangeTemp != null && !rangeTemp.isEmpty()) {
          range = rangeTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return range;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to SampledData.deSerialize.
   */
  static SampledData getSampledDataFromJson(String jsonAtrName, JsonObject jsonObject) {
    SampledData sampledData = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        SampledData sampledDataTemp = SampledData.deSerialize(jsonObjectNew);
        if (sampledDataTemp != null && !sampledDataTemp.isEmpty()) {
          sampledData = sampledDataTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return sampledData;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to Meta.deSerialize.
   */
  static Meta getMetaFromJson(String jsonAtrName, JsonObject jsonObject) {
    Meta meta = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        Meta metaTemp = Meta.deSerialize(jsonObjectNew);
        if (metaTemp != null && !metaTemp.isEmpty()) {
          meta = metaTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return meta;
  }

  /**
   * Same single-object pattern as getCodingFromJson, delegating to Period.deSerialize.
   */
  static Period getPeriodFromJson(String jsonAtrName, JsonObject jsonObject) {
    Period period = null;
    JsonObject jsonObjectNew = getDesiredJsonObject(jsonObject, jsonAtrName);

    if (jsonObjectNew != null) {
      try {
        Period periodTemp = Period.deSerialize(jsonObjectNew);
        if (periodTemp != null && !periodTemp.isEmpty()) {
          period = periodTemp;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return period;
  }

  /**
   * Reads an array of Coding objects. Non-object elements are skipped silently, and empty results
   * are dropped. For example [{valid coding}, 5, {}] yields one Coding, if the empty object
   * deserializes to an empty Coding.
   */
  static ArrayList<Coding> getCodingListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<Coding> codingList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Coding coding;
        codingList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            // The per-element try means an exception from one element is printed and only that
            // element is lost, instead of discarding the whole list.
            try {
              coding = Coding.deSerialize(jsonVal.asObject());
              if (coding != null && !coding.isEmpty()) {
                codingList.add(coding);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        // An empty result is turned into null, so [] in the JSON, a missing key and an array of
        // only unusable elements all look the same to the caller.
        if (codingList.isEmpty()) {
          codingList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return codingList;
  }

  /**
   * Array counterpart of getDesiredJsonObject. It has the same null cases, so a value that is
   * present but not an array reads as absent.
   */
  private static JsonArray getDesiredJsonArray(JsonObject jsonObject, String jsonAtrName) {
    JsonArray jsonArray = null;

    if (jsonObject != null && !jsonObject.isEmpty()) {
      if (jsonAtrName != null && !jsonAtrName.isEmpty()) {
        JsonValue jsonValue = jsonObject.get(jsonAtrName);
        if (jsonValue != null && jsonValue.isArray()) {
          jsonArray = jsonValue.asArray();
        }
      }
    }
    return jsonArray;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to Quantity.deSerialize per element.
   */
  static ArrayList<Quantity> getQuantityListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<Quantity> quantityList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Quantity quantity;
        quantityList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              quantity = Quantity.deSerialize(jsonVal.asObject());
              if (quantity != null && !quantity.isEmpty()) {
                quantityList.add(quantity);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (quantityList.isEmpty()) {
          quantityList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return quantityList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to CodeableConcept.deSerialize per
   * element.
   */
  static ArrayList<CodeableConcept> getCodeableConceptListFromJson(String jsonAtrName,
                                                                   JsonObject jsonObject) {
    ArrayList<CodeableConcept> codeableConceptList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        CodeableConcept codeableConcept;
        codeableConceptList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              codeableConcept = CodeableConcept.deSerialize(jsonVal.asObject());
              if (codeableConcept != null && !codeableConcept.isEmpty()) {
                codeableConceptList.add(codeableConcept);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (codeableConceptList.isEmpty()) {
          codeableConceptList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return codeableConceptList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to Identifier.deSerialize per element.
   */
  static ArrayList<Identifier> getIdentifierListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<Identifier> identifierList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Identifier identifier;
        identifierList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              identifier = Identifier.deSerialize(jsonVal.asObject());
              if (identifier != null && !identifier.isEmpty()) {
                identifierList.add(identifier);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (identifierList.isEmpty()) {
          identifierList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return identifierList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to Reference.deSerialize per element.
   */
  static ArrayList<Reference> getReferenceListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<Reference> referenceList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Reference reference;
        referenceList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              reference = Reference.deSerialize(jsonVal.asObject());
              if (reference != null && !reference.isEmpty()) {
                referenceList.add(reference);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (referenceList.isEmpty()) {
          referenceList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return referenceList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to ReferenceRange.deSerialize per
   * element.
   */
  static ArrayList<ReferenceRange> getReferenceRangeListFromJson(String jsonAtrName,
                                                                 JsonObject jsonObject) { 
    ArrayList<ReferenceRange> referenceRangeList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        ReferenceRange referenceRange;
        referenceRangeList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              referenceRange = ReferenceRange.deSerialize(jsonVal.asObject());
              if (referenceRange != null && !referenceRange.isEmpty()) {
                referenceRangeList.add(referenceRange);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (referenceRangeList.isEmpty()) {
          referenceRangeList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return referenceRangeList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to Component.deSerialize per element.
   */
  static ArrayList<Component> getComponentListFromJson(String jsonAtrName,
                                                       JsonObject jsonObject) {
    ArrayList<Component> componentList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Component component;
        componentList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              component = Component.deSerialize(jsonVal.asObject());
              if (component != null && !component.isEmpty()) {
                componentList.add(component);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (componentList.isEmpty()) {
          componentList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return componentList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to Specialization.deSerialize per
   * element.
   */
  static ArrayList<Specialization> getSpecializationListFromJson(String jsonAtrName,
                                                                 JsonObject jsonObject) {
    ArrayList<Specialization> specializationList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Specialization specialization;
        specializationList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              specialization = Specialization.deSerialize(jsonVal.asObject());
              if (specialization != null && !specialization.isEmpty()) {
                specializationList.add(specialization);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (specializationList.isEmpty()) {
          specializationList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return specializationList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to Version.deSerialize per element.
   */
  static ArrayList<Version> getVersionListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<Version> versionList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Version version;
        versionList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              version = Version.deSerialize(jsonVal.asObject());
              if (version != null && !version.isEmpty()) {
                versionList.add(version);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (versionList.isEmpty()) {
          versionList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return versionList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to HumanName.deSerialize per element.
   */
  static ArrayList<HumanName> getHumanNameListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<HumanName> humanNameList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        HumanName humanName;
        humanNameList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              humanName = HumanName.deSerialize(jsonVal.asObject());
              if (humanName != null && !humanName.isEmpty()) {
                humanNameList.add(humanName);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (humanNameList.isEmpty()) {
          humanNameList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return humanNameList;
  }

  /**
   * Same list pattern as getCodingListFromJson, delegating to Property.deSerialize per element.
   */
  static ArrayList<Property> getPropertyListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<Property> propertyList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        Property property;
        propertyList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null && jsonVal.isObject()) {
            try {
              property = Property.deSerialize(jsonVal.asObject());
              if (property != null && !property.isEmpty()) {
                propertyList.add(property);
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (propertyList.isEmpty()) {
          propertyList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return propertyList;
  }

  /**
   * Elements are not type-checked first. A non-string makes asString throw
   * UnsupportedOperationException, which is printed, and that element is skipped. Empty strings
   * are also dropped, so ["a", 1, "", "b"] yields ["a", "b"]; as with the other lists, an empty
   * result becomes null.
   */
  static ArrayList<String> getStringListFromJson(String jsonAtrName, JsonObject jsonObject) {
    ArrayList<String> stringList = null;
    JsonArray jsonArray = getDesiredJsonArray(jsonObject, jsonAtrName);

    if (jsonArray != null) {
      try {
        stringList = new ArrayList<>();
        for (JsonValue jsonVal : jsonArray) {
          if (jsonVal != null) {
            try {
              if (!jsonVal.asString().isEmpty()) {
                stringList.add(jsonVal.asString());
              }
            }
            catch (UnsupportedOperationException ex) {
              System.out.println("JSON ParseException " + ex.getMessage());
            }
          }
        }
        if (stringList.isEmpty()) {
          stringList = null;
        }
      }
      catch (UnsupportedOperationException ex) {
        System.out.println("JSON ParseException " + ex.getMessage());
      }
    }
    return stringList;
  }
}
