/*
 * Groups the request models for the queued algorithm service as static nested types; the outer
 * class holds no state. VWPinParameter submits algorithm data for a subsystem and order id, and
 * VWPinStateParameter queries the outcome by subsystem and request id.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 算法服务请求参数
 */
public class AdvanceQueueAlgServiceParameter {
    public static class VWPinParameter extends PadCloudWebServiceParameter implements Serializable {
        /**
         * 子系统
         */
        public String SubSys;

        /**
         * diag诊断中的订单号
         */
        public String PayId;
        /**
         * 算法数据
         */
        public String Data;
    }

    /**
     * 查询算法结果
     */
    public static class VWPinStateParameter extends PadCloudWebServiceParameter implements Serializable {
        /**
         * 子系统
         */
        public String SubSys;

        /**
         * 请求id
         */
        public String RequestID;
    }
}
