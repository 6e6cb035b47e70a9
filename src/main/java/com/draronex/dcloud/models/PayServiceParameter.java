/*
 * Groups four pay request types as static nested classes. Each extends
 * PadCloudWebServiceParameter, so each also carries SessionID and CultureInfo and prints itself as
 * fastjson JSON.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class PayServiceParameter {
    public static class GetPinQrcodeParameter extends PadCloudWebServiceParameter implements Serializable {
        public String SubSys;
        /**
         * Amount is a double, so values are held as binary floating point.
         */
        public double Amount;
    }

    public static class BeginTradeParameter extends PadCloudWebServiceParameter implements Serializable {
        public String SubSys;
        public String PayType;
        public String PayAccount;
        public double Amount;
    }

    public static class EndTradeParameter extends PadCloudWebServiceParameter implements Serializable {
        public String TradeId;
        /**
         * Nullable Boolean, so an unset value stays null instead of false.
         */
        public Boolean Canceled;
        public String Message;
    }

    public static class QueryPinPriceParameter extends PadCloudWebServiceParameter implements Serializable {
        public String VIN;
        public String SubSys;
    }
}
