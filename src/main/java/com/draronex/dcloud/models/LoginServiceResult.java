/*
 * Login response with account, contact and device data plus service subscription settings. Nested
 * Device, DevSvcSetConfig and ServiceSetInstance types hold the device list and subscription
 * details. The computed checks isAuthorizationExpires and
 * isDiscontinuedDiagnosticSoftwareSubscriptionService read these fields and are excluded from
 * fastjson serialization.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

public class LoginServiceResult extends PadCloudWebServiceResult implements Serializable {
    public Boolean HasNotice;
    public String ServerCode;
    public String UpgradeServer;
    public String SerialNo;
    public String AccountName;
    public String ProductCultureInfo;
    public DevSvcSetConfig ServiceSet;
    public int Status;
    public Date LastLock;
    public Date LastLogin;

    public String Phone;
    public Boolean PhoneValid;

    public String Email;
    public Boolean EmailValid;

    public Date CreateTime;

    public Device[] AllDevices;

    public String NoticeTitle;
    public String[] NoticeContent;

    public String NickName;

    public long Timestamp;

    /**
     * serialize and deserialize are false, so fastjson does not treat this method as an
     * authorizationExpires property.
     */
    @JSONField(deserialize = false, serialize = false)
    public boolean isAuthorizationExpires() {
        if (ServiceSet != null && !TextUtils.isEmpty(ServiceSet.EndTime)) {
            // Requires a ServiceSet with a non-empty EndTime. When both RemainDays and
            // RemainMilliseconds are zero or below, every path returns true. For example,
            // RemainDays 0 with RemainMilliseconds 0 gives true, while RemainDays 0 with
            // RemainMilliseconds 5000 gives false.
            if (ServiceSet.RemainDays <= 0 && ServiceSet.RemainMilliseconds <= 0) {
                if (ServiceSet.SubSet != null && ServiceSet.SubSet.length > 0) {
                    for (ServiceSetInstance si : ServiceSet.SubSet) {
                        if (si.RemainDays > 0) {
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * One device entry in AllDevices. PCTool and ServiceSet are nullable Booleans.
     */
    public static class Device implements Serializable {
        public Date ProductTime;
        public String AccountName;
        public String OrgID;
        public String PID;
        public String DeviceType;
        public String DeviceName;
        public String ActiveCode;
        public Date ActiveTime; // Activation time
        public String SerialNo;
        public String DeviceId;
        public String Characters; // Extension field

        public String AppVersion;
        public String OSVersion;
        public Boolean PCTool;
        public Boolean ServiceSet;
    }

    /**
     * Subscription settings. Times are kept as strings, while remaining time is held both as whole
     * days and as milliseconds.
     */
    public static class DevSvcSetConfig implements Serializable {
        /// <summary>
        /// Registration time
        /// </summary>
        public String RegTime;
        public String EndTime;
        public int RemainDays;
        public int TrialDays;

        public long RemainMilliseconds;
        public String DevID;

        public String ExpireDate;
        public int RenewDays;
        public String RenewExpireDate;
        public long RenewMilliseconds;
        /**
         * alternateNames lets fastjson also fill SubSet from a JSON key named Subs.
         */
        @JSONField(alternateNames = "Subs")
        public ServiceSetInstance[] SubSet;
    }

    public static class ServiceSetInstance implements Serializable {
        public String Type;
        /// <summary>
        /// Subscription name
        /// </summary>
        public String Name;
        public int RemainDays;
        public long RemainMilliseconds;
        /// <summary>
        /// Time zone
        /// </summary>
        public String TimeZone;
        public int ExpireRule;
        public String[] DiagSofts;
        public String[] DiagFlags;
        /// <summary>
        /// Active time
        /// </summary>
        public String ActiveTime;
        /// <summary>
        /// Expired time
        /// </summary>
        public String Deadline;

        public String Description;

        /**
         * True only when Type equals DSOFT ignoring case and ExpireRule is exactly 1. A null or
         * empty Type gives false, and fastjson ignores this method.
         */
        @JSONField(deserialize = false, serialize = false)
        public boolean isDiscontinuedDiagnosticSoftwareSubscriptionService() {
            if (!TextUtils.isEmpty(Type) && Type.equalsIgnoreCase("DSOFT") && ExpireRule == 1) {
                return true;
            }
            return false;
        }


    }
}
