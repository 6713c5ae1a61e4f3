/*
 * String constants for the network kinds (unknown, none, Wi-Fi, mobile); the StringDef limits
 * annotated String values to these four, and the annotation exists in source only.
 */
package com.ellevik.ybnetworkutil.annotations;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        NetworkType.UNKNOWN,
        NetworkType.NONE,
        NetworkType.WIFI,
        NetworkType.MOBILE
})
@Retention(RetentionPolicy.SOURCE)
public @interface NetworkType {
    String UNKNOWN = "UNKNOWN";
    String NONE = "NONE";
    String WIFI = "WIFI";
    String MOBILE = "MOBILE";
}
