/*
 * Carries one event whose kind msgType gives as one of the MSG_TYPE constants. The nested holders
 * carry transfer progress, cloud service state, payment details and offered payment methods, and
 * tradeState holds text.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ZooMessage implements Serializable {

    public static final int MSG_TYPE_DOWNLOAD = 1;
    public static final int MSG_TYPE_UPLOAD = 2;
    public static final int MSG_TYPE_CLOUD_SERVICE_STATE = 3;
    public static final int MSG_TYPE_PAY_INFO_QUESTION = 4;
    public static final int MSG_TYPE_PAY_MECHANISM = 5;
    public static final int MSG_TYPE_PAY_STATE = 6;

    /**
     * Both subtype constants have the value 1, so a subType of 1 matches either one.
     */
    public static final int SUBTYPE_PAY = 1;
    public static final int SUBTYPE_QUEST = 1;

    /**
     * 消息类型
     * @see #MSG_TYPE_DOWNLOAD
     * @see #MSG_TYPE_UPLOAD
     */
    public int msgType;

    /**
     * fastjson skips zooType and subType in both directions, so they live only on the Java object
     * and never travel in JSON.
     */
    @JSONField(deserialize = false, serialize = false)
    public int zooType;

    @JSONField(deserialize = false, serialize = false)
    public int subType;

    public UpDownloadState upDownloadState;

    public CloudServiceState cloudServiceState;

    public PayInformation payInformation;

    public PayMechanism payMechanism;

    public String tradeState;


    public static class UpDownloadState implements Serializable {
        public int stateCode;
        public String stateText;
        public String fileName;
    }

    public static class CloudServiceState implements Serializable{
        public int code;
        /**
         * 服务名字
         */
        public String serviceName;
        /**
         * 状态文本
         */
        public String codText;
        /**
         * 剩余的有效期或者服务器信息文本
         */
        public int subCode;
        public String subCodeText;
    }

    public static class PayInformation implements Serializable {
        public double amount;
        public double price;
        public String goodName;
        public String title;
    }

    public static class PayMechanism implements Serializable {

        public double amount;
        public double price;
        public String goodName;
        public Mechanism[] mechanisms;

        /**
         * Each mechanism pairs a payType with a qrcode string and a qrcodeImage string; CARD and
         * WEIXIN are the payType text constants defined here.
         */
        public static class Mechanism implements Serializable {
            public static final String MECHANISM_CARD = "CARD";
            public static final String MECHANISM_WEIXIN = "WEIXIN";

            public String payType;
            public String qrcode;
            public String qrcodeImage;
        }
    }

}
