/*
 * Result of a subscription-card activation, extending BooleanServiceResult with the card type, id
 * and counters. needRefreshClientConfig is left out of fastjson serialization and returns true
 * only for card types "DSOFT" and "DFUNC"; a null type gives false.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

public class ActivateSubscriptionServiceResult extends BooleanServiceResult {
    /**
     * 卡类型，如DSOFT、DFUNC
     */
    public String CardType;

    /**
     * 卡的唯一标识
     */
    public String CardId;

    /**
     * 卡重试次数
     */
    public int Attempts;

    /**
     * 卡激活失败次数
     */
    public int FailCount;

    /**
     * 是否需要更新客户端配置
     *
     * @return 更新客户端配置返回true,否则false
     */
    @JSONField(deserialize = false, serialize = false)
    public boolean needRefreshClientConfig() {
        return TextUtils.equals(CardType, "DSOFT") || TextUtils.equals(CardType, "DFUNC");
    }
}
