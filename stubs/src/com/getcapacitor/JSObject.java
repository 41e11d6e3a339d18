/*
 * Stand-in for Capacitor's JSObject (npm @capacitor/android): a JSONObject whose put calls chain and
 * whose getString gives null for a missing key. See README.md, "Stand-ins".
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  @Override
  public String getString(String key) {
    Object value = opt(key);
    return value instanceof String ? (String) value : null;
  }
}
