/*
 * Holds resource metadata made of profile strings and security Codings, and converts it to and
 * from a minimal-json JsonObject. The setters store null for null or empty lists, and the add
 * methods skip null or empty items, creating the list on first use. createJsonObject returns null
 * when both lists are unset, and serialize then returns an empty string. deSerialize fills a new
 * instance from the "profile" and "security" keys.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;

public class Meta {

  private ArrayList<String> profile;

  private ArrayList<Coding> security;

  /**
   * Cached emptiness flag, recomputed only inside isEmpty.
   */
  private boolean empty = true;

  public boolean isEmpty()
  {
    setIsEmpty();

    return empty;
  }

  public Meta setProfile(ArrayList<String> profile)
  {
    // The given list is kept by reference, so the caller can still change it.
    this.profile = profile == null || profile.isEmpty() ? null : profile;
    return this;
  }

  public Meta addProfile(String profile)
  {
    if (profile == null || profile.isEmpty()) return this;

    if (this.profile == null) this.profile = new ArrayList<>();
    this.profile.add(profile);

    return this;
  }

  public Meta setSecurity(ArrayList<Coding> security)
  {
    this.security = security == null || security.isEmpty() ? null : security;
    return this;
  }

  public Meta addSecurity(Coding coding)
  {
    // A Coding that reports itself empty is not added.
    if (coding == null || coding.isEmpty()) return this;

    if (security == null) security = new ArrayList<>();
    security.add(coding);

    return this;
  }

  public JsonObject createJsonObject()
  {
    if (isEmpty()) return null;

    JsonObject obj = new JsonObject();

    // The extra isEmpty tests skip a list that was emptied through the shared reference after
    // being set.
    if (profile != null && !profile.isEmpty()) obj = StaticTools.handleStrings(profile, "profile", obj);
    if (security != null && !security.isEmpty()) obj = StaticTools.handleCodings(security, "security", obj);

    return obj;
  }

  public String serialize(WriterConfig config)
  {
    JsonObject obj = createJsonObject();
    return obj != null ? obj.toString(config) : "";
  }

  public static Meta deSerialize(String json)
  {
    JsonObject json_obj = StaticTools.parseJsonString(json);
    return deSerialize(json_obj);
  }

  public static Meta deSerialize(JsonObject obj)
  {
    // Always returns a Meta; null or {} input leaves both lists null.
    Meta m = new Meta();

    if (obj != null && !obj.isEmpty()) {
      m.setProfile(StaticTools.getStringListFromJson("profile", obj));
      m.setSecurity(StaticTools.getCodingListFromJson("security", obj));
    }

    return m;
  }

  private void setIsEmpty()
  {
    empty = profile == null && security == null;
  }

  public ArrayList<String> getProfile() {
    return profile;
  }

  public ArrayList<Coding> getSecurity() {
    return security;
  }
}
