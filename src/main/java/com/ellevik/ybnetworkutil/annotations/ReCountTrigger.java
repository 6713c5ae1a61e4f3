/*
 * Names the three events that can start a new pass over queued failed requests; HttpTrigger.start
 * counts the two network values and turns the third into a flag for retries on a success.
 */
package com.ellevik.ybnetworkutil.annotations;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        ReCountTrigger.NETWORK_AVAILABLE,
        ReCountTrigger.NETWORK_SWITCH,
        ReCountTrigger.EXIST_RESPONSE
})
@Retention(RetentionPolicy.SOURCE)
public @interface ReCountTrigger {
    /** 网络可用 */
    String NETWORK_AVAILABLE = "NETWORK_AVAILABLE";
    /** 网络切换 */
    String NETWORK_SWITCH = "NETWORK_SWITCH";
    /** 请求队列中有数据 */
    String EXIST_RESPONSE = "EXIST_RESPONSE";
}
