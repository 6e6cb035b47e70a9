/*
 * Groups three pay result types as static nested classes. Each extends PadCloudWebServiceResult
 * and therefore also carries SessionID, Timestamp and RenewTime.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class PayServiceResult {
    public static class GetPinQrcodeResult extends PadCloudWebServiceResult implements Serializable {
        public String ImageCode;
        public String Qrcode;
    }

    public static class GetTradeStateByQrcodeResult extends PadCloudWebServiceResult implements Serializable {
        public String Status;
        public String TradeId;
    }

    public static class QueryPinPriceResult extends PadCloudWebServiceResult implements Serializable {
        /**
         * Price and Balance are doubles.
         */
        public double Price;
        public double Balance;
    }
}
