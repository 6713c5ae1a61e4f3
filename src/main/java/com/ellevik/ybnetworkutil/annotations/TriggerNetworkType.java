/*
 * Modes that HttpTrigger works out from the configured triggers: NONE with no network trigger,
 * AVAILABLE or SWITCH for one, and ALL for two or more; its network listener branches on the
 * chosen mode.
 */
package com.ellevik.ybnetworkutil.annotations;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        TriggerNetworkType.NONE,
        TriggerNetworkType.ALL,
        TriggerNetworkType.AVAILABLE,
        TriggerNetworkType.SWITCH,
        TriggerNetworkType.EXIST_RESPONSE
})
@Retention(RetentionPolicy.SOURCE)
public @interface TriggerNetworkType {
    String NONE = "NONE";
    String ALL = "ALL";
    String AVAILABLE = "AVAILABLE";
    String SWITCH = "SWITCH";
    String EXIST_RESPONSE = "EXIST_RESPONSE";
}
