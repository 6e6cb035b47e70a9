/*
 * Envelope for one message to the performance service. messageType names the kind, one matching
 * data field carries the payload, and baseData carries shared base fields.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

public class PerformanceMessage implements Serializable {

    /**
     * PerfOctopusServiceClient pairs each value with one data field, for example FunctionMessage
     * with functionData.
     */
    public enum PerformanceMessageType
    {
        ExceptionMessage,
        PerformanceMessage,
        FunctionMessage,
        UserActionMessage,
        EventMessage,
    }

    public PerformanceMessage.PerformanceMessageType messageType;// 消息类型
    public ExceptionData exceptionData;// 异常数据
    public PerformanceData performanceData;// 性能数据
    public FunctionData functionData;// 功能数据
    public UserActionData actionData;// 用户行为数据
    public EventData eventData;// 事件埋点数据
    public BaseData baseData;//基础数据
}
