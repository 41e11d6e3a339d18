/*
 * Stand-in for Capacitor's PluginCall (npm @capacitor/android): one call from the web layer, its
 * arguments and the promise it settles. Here the promise is a CompletableFuture; a rejection
 * completes it with a PluginCall.Rejection. See README.md, "Stand-ins".
 */
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
  /** What the web layer receives when a call is rejected: the message, the code and the cause. */
  public static class Rejection extends Exception {
    public final String code;

    Rejection(String message, String code, Throwable cause) {
      super(message, cause);
      this.code = code;
    }
  }

  private final JSObject data;
  private final CompletableFuture<JSObject> result;

  PluginCall(JSObject data, CompletableFuture<JSObject> result) {
    this.data = data;
    this.result = result;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSObject getObject(String name, JSObject defaultValue) {
    Object value = data.opt(name);
    if (!(value instanceof JSONObject)) return defaultValue;
    try {
      return new JSObject(value.toString());
    } catch (JSONException e) {
      return defaultValue;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject value) {
    result.complete(value);
  }

  public void reject(String message) {
    reject(message, null, null);
  }

  public void reject(String message, Exception error) {
    reject(message, null, error);
  }

  public void reject(String message, String code) {
    reject(message, code, null);
  }

  public void reject(String message, String code, Exception error) {
    result.completeExceptionally(new Rejection(message, code, error));
  }
}
