// Stand-in for the Capacitor runtime (not the real library): the plugin annotation, read by BridgeActivity.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin class; JavaScript calls reach it under {@link #name()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Only the name element exists here; Capacitor's annotation also declares permissions and
     * requestCodes.
     */
    String name() default "";
}
