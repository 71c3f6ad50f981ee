// Stand-in for Capacitor's PluginMethod: marks a method that the page may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This has no returnType element, unlike Capacitor's PluginMethod.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
