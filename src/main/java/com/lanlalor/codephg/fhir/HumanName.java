/*
 * Holds the parts of a person's name (use, text, family, given names, prefixes, suffixes and a
 * period) and converts them to and from a minimal-json JsonObject. The setters and add methods
 * store null in place of null or empty input, so a field counts as set only when it was given
 * content. createJsonObject writes just the set fields and returns null when none is set, which
 * serialize turns into an empty string. deSerialize reads the same keys back through the setters,
 * so the same normalising applies to parsed input.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;

public class HumanName {

  private String family;

  private ArrayList<String> givens;

  private Period period;

  private ArrayList<String> prefixes;

  private ArrayList<String> suffixes;

  private String text;

  private String use;

  /**
   * Cached result of the last emptiness check; it starts true and is only refreshed inside
   * isEmpty, not by the setters.
   */
  private boolean empty = true;

  public boolean isEmpty()
  {
    // Recomputing on each call is what keeps the flag correct after any chain of setter or add
    // calls.
    setIsEmpty();

    return empty;
  }

  public HumanName setUse(FhirConstants.NameUse use)
  {
    // Only the enum's text is kept, so getUse returns a string; passing null clears the use.
    this.use = use != null ? use.text : null;
    return this;
  }

  public HumanName setText(String text)
  {
    this.text = text == null || text.isEmpty() ? null : text;
    return this;
  }

  public HumanName setFamily(String family)
  {
    this.family = family == null || family.isEmpty() ? null : family;
    return this;
  }

  public HumanName setGivens(ArrayList<String> givens)
  {
    // The caller's list itself is stored, so later changes to it, or addGiven calls here, are
    // visible on both sides; an empty list becomes null so it counts as unset.
    this.givens = givens == null || givens.isEmpty() ? null : givens;
    return this;
  }

  public HumanName addGiven(String given)
  {
    // Null or empty names are dropped, and the list is created on the first real value, so givens
    // stays null until then.
    if (given == null || given.isEmpty()) return this;
    if (givens == null) givens = new ArrayList<>();
    givens.add(given);
    return this;
  }

  public HumanName setPrefixes(ArrayList<String> prefixes)
  {
    this.prefixes = prefixes == null || prefixes.isEmpty() ? null : prefixes;
    return this;
  }

  public HumanName addPrefix(String prefix)
  {
    if (prefix == null || prefix.isEmpty()) return this;
    if (prefixes == null) prefixes = new ArrayList<>();
    prefixes.add(prefix);
    return this;
  }

  public HumanName setSuffixes(ArrayList<String> suffixes)
  {
    this.suffixes = suffixes == null || suffixes.isEmpty() ? null : suffixes;
    return this;
  }

  public HumanName addSuffix(String suffix)
  {
    if (suffix == null || suffix.isEmpty()) return this;
    if (suffixes == null) suffixes = new ArrayList<>();
    suffixes.add(suffix);
    return this;
  }

  public HumanName setPeriod(Period period)
  {
    this.period = period == null || period.isEmpty() ? null : period;
    return this;
  }

  public JsonObject createJsonObject()
  {
    // Null rather than {} is returned for an empty name; a name with only family "Doe" gives
    // {"family":"Doe"}.
    if (isEmpty()) return null;

    JsonObject obj = new JsonObject();

    if (use != null) obj.add("use", use);
    if (text != null) obj.add("text", text);
    if (family != null) obj.add("family", family);
    // handleStrings hands back the object to keep using, so its result replaces obj.
    if (givens != null) obj = StaticTools.handleStrings(givens, "given", obj);
    if (prefixes != null) obj = StaticTools.handleStrings(prefixes, "prefix", obj);
    if (suffixes!= null) obj = StaticTools.handleStrings(suffixes, "suffix", obj);
    if (period!= null) obj.add("period", period.createJsonObject());

    return obj;
  }

  public String serialize(WriterConfig config)
  {
    JsonObject obj = createJsonObject();
    // An empty name serializes to "" because createJsonObject returned null.
    return obj != null ? obj.toString(config) : "";
  }

  public static HumanName deSerialize(String json)
  {
    JsonObject obj = StaticTools.parseJsonString(json);
    return deSerialize(obj);
  }

  public static HumanName deSerialize(JsonObject obj)
  {
    // A name object is always returned; null or {} input yields an empty name.
    HumanName n = new HumanName();

    if (obj != null && !obj.isEmpty()) {
      // The use string is mapped back to the enum first, since setUse takes the enum and then
      // keeps its text.
      n.setUse(FhirConstants.NameUse.getUse(StaticTools.getStringFromJson("use", obj)));
      n.setText(StaticTools.getStringFromJson("text", obj));
      n.setFamily(StaticTools.getStringFromJson("family", obj));
      n.setGivens(StaticTools.getStringListFromJson("given", obj));
      n.setPrefixes(StaticTools.getStringListFromJson("prefix", obj));
      n.setSuffixes(StaticTools.getStringListFromJson("suffix", obj));
      n.setPeriod(StaticTools.getPeriodFromJson("period", obj));
    }

    return n;
  }

  private void setIsEmpty()
  {
    // All seven fields must be null for the name to count as empty.
    empty = use == null && text == null && family == null && givens == null &&
      prefixes == null && suffixes == null && period == null;
  }

  public String getFamily() {
    return family;
  }

  public ArrayList<String> getGivens() {
    return givens;
  }

  public Period getPeriod() {
    return period;
  }

  public ArrayList<String> getPrefixes() {
    return prefixes;
  }

  public ArrayList<String> getSuffixes() {
    return suffixes;
  }

  public String getText() {
    return text;
  }

  public String getUse() {
    return use;
  }
}
