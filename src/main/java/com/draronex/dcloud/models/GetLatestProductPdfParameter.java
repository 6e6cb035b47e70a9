package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

/**
 * Stand-alone request that shares no base class with the other parameters.
 */
public class GetLatestProductPdfParameter {

    /// <summary>
    /// Diagnostic software sn.
    /// </summary>
    public String ProductSN;

    /// <summary>
    /// Language type.
    /// </summary>
    public String LanguageCode;

    public long Timestamp;

    public String Code;

    public String Ticket;

    /**
     * Returns the public fields as fastjson JSON, not a debug summary.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
