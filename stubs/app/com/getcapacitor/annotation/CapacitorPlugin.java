// Stand-in for Capacitor's CapacitorPlugin: the name the page calls a plugin by.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Only name is declared here; Capacitor's annotation also takes permissions and request codes.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
