// Stand-in for React Native's ReactProp.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.*;

/**
 * Without React Native's method-only target, this stub compiles on any element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactProp {
    String name();

    float defaultFloat() default 0f;

    int defaultInt() default 0;

    boolean defaultBoolean() default false;
}
