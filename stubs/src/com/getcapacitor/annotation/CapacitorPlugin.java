/*
 * Stand-in for Capacitor's @CapacitorPlugin (npm @capacitor/android): names the plug-in on the bridge.
 * The real bridge can't run here; see README.md, "Stand-ins".
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  String name();
}
