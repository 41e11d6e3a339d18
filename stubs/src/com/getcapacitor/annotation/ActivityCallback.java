/*
 * Stand-in for Capacitor's @ActivityCallback (npm @capacitor/android): marks the plug-in method that
 * receives the result of Plugin.startActivityForResult. See README.md, "Stand-ins".
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {}
