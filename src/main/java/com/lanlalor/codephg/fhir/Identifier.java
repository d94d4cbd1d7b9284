/*
 * Holds an identifier (use, type, system, value and assigner) and converts it to and from a
 * minimal-json JsonObject. Nested type and assigner objects are dropped when empty, and
 * createJsonObject writes only the fields that are set, returning null when none is. serialize
 * turns that null into an empty string, and deSerialize rebuilds an instance from the same keys
 * through the setters.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

public class Identifier {

  private Reference assigner;

  private String system;

  private CodeableConcept type;

  /**
   * Kept as the enum itself; getUse and createJsonObject read its text field.
   */
  private FhirConstants.UseIdentifier use;

  private String value;

  /**
   * Cached emptiness flag, refreshed only when isEmpty runs setEmpty.
   */
  private boolean empty = true;

  public boolean isEmpty()
  {
    setEmpty();
    return empty;
  }

  public Identifier setSystem(String system)
  {
    this.system = StaticTools.setString(system);
    return this;
  }

  public Identifier setValue(String value)
  {
    this.value = StaticTools.setString(value);
    return this;
  }

  public Identifier setType(CodeableConcept type)
  {
    // An empty CodeableConcept is stored as null so it does not make the identifier non-empty.
    this.type = type == null || type.isEmpty() ? null : type;
    return this;
  }

  public String getUse()
  {
    return use != null ? use.text : null;
  }

  public Identifier setAssigner(Reference assigner)
  {
    this.assigner = assigner == null || assigner.isEmpty() ? null : assigner;
    return this;
  }

  public JsonObject createJsonObject()
  {
    if (isEmpty()) return null;

    JsonObject obj = new JsonObject();

    if (use != null) obj.add("use", use.text);
    // The nested JSON is built once for the null test and again for the add; the key is left out
    // when it yields null.
    if (type != null && type.createJsonObject() != null) obj.add("type", type.createJsonObject());
    if (system != null) obj.add("system", system);
    if (value != null) obj.add("value", value);
    if (assigner != null && assigner.createJsonObject() != null) obj.add("assigner", assigner.createJsonObject());

    return obj;
  }

  public String serialize(WriterConfig config)
  {
    JsonObject obj = createJsonObject();
    return obj != null ? obj.toString(config) : "";
  }

  public static Identifier deSerialize(String json)
  {
    JsonObject json_obj = StaticTools.parseJsonString(json);
    return deSerialize(json_obj);
  }

  /**
   * Always returns an Identifier; a null or {} input gives an empty one whose serialize returns
   * "".
   */
  public static Identifier deSerialize(JsonObject obj)
  {
    Identifier id = new Identifier();

    if (obj != null && !obj.isEmpty()) {
      // The use string is converted to the enum before being stored, because setUse takes the
      // enum.
      id.setUse(FhirConstants.UseIdentifier.getUseIdentifier(StaticTools.getStringFromJson("use", obj)));
      id.setType(StaticTools.getCodeableConceptFromJson("type", obj));
      id.setSystem(StaticTools.getStringFromJson("system", obj));
      id.setValue(StaticTools.getStringFromJson("value", obj));
      id.setAssigner(StaticTools.getReferenceFromJson("assigner", obj));
    }

    return id;
  }

  private void setEmpty()
  {
    // The identifier is empty only when all five fields are null.
    empty = use == null && type == null && system == null && value == null && assigner == null;
  }

  public Reference getAssigner()
  {
    return assigner;
  }

  public String getSystem()
  {
    return system;
  }

  public CodeableConcept getType()
  {
    return type;
  }

  public String getValue()
  {
    return value;
  }

  public Identifier setUse(FhirConstants.UseIdentifier use)
  {
    this.use = use;
    return this;
  }
}
