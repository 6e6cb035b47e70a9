/*
 * Groups the response models of the queued algorithm service. VWPinOrderResult carries the
 * progress code listed below, and VWPinStateResult carries the algorithm output string.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 获取算法结果
 */
public class AdvanceQueueAlgServiceResult {
    public static class VWPinOrderResult extends PadCloudWebServiceResult implements Serializable {
        /** 0:处理中 ,1:初始化引擎中,2:计算中,3:结算完成，Data中是算法运算结果,其他：服务发生错误。*/
        public int Order;
    }

    public static class VWPinStateResult extends PadCloudWebServiceResult implements Serializable {
        /**
         * 算法处理结果
         */
        public String Data;
    }
}
