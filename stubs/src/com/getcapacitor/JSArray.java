/*
 * Stand-in for Capacitor's JSArray (npm @capacitor/android). See README.md, "Stand-ins".
 */
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;

public class JSArray extends JSONArray {
  public JSArray() {}

  public JSArray(Collection<?> values) {
    super(values);
  }
}
