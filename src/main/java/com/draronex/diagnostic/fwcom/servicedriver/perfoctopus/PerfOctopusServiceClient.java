/*
 * Client for a performance-collection service reached through SERVICE_ACTION. It builds
 * PerfOctopusServiceParameter messages, serialises them to JSON with fastjson and sends them
 * through ClientBaseImpl.call under the collect API name. JSON replies are turned into
 * PerfOctopusServiceNotification objects by one shared converter. Each of the five typed collect
 * methods copies the stored BaseData into a fresh parameter, fills one data field and sets the
 * matching message type. setBaseData must therefore be called first, or these methods return
 * false.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;

public class PerfOctopusServiceClient extends ClientBaseImpl<PerfOctopusServiceParameter, PerfOctopusServiceNotification> {

    /// <summary>
    /// 默认的客户端名称。
    /// </summary>
    public static final String DEFAULT_NAME = "PerfOctopusClient";
    /// <summary>
    /// 性能采集服务的Action。
    /// </summary>
    public static final String SERVICE_ACTION = "draronex.service.action.PERFOCTOPUS";
    /// <summary>
    /// 性能采集服务的包名。
    /// </summary>
    public static final String SERVICE_PACKAGE_NAME = "com.draronex.perfoctopus";
    /// <summary>
    /// 采集数据。
    /// </summary>
    public static final String SERVICE_API_COLLECT = "draronex.perfoctopus.collect";

    public BaseData getBaseData() {
        return baseData;
    }

    public void setBaseData(BaseData baseData) {
        this.baseData = baseData;
    }

    /**
     * Shared by every typed collect call; stays null until setBaseData is called.
     */
    private BaseData baseData;

    private static final String TAG = "PerfOctopusClient";

    /**
     * One stateless converter serves every instance, and fastjson parses each reply straight into
     * the notification class.
     */
    private static final IServiceInvokeNotificationConverter<PerfOctopusServiceNotification>
            converter = new IServiceInvokeNotificationConverter<PerfOctopusServiceNotification>() {
        @Override
        public PerfOctopusServiceNotification convertFromJSON(String json) {
            return JSON.parseObject(json, PerfOctopusServiceNotification.class);
        }
    };

    public PerfOctopusServiceClient(Context context, IServiceClientNotify notify) {

        super(context, PerfOctopusServiceClient.SERVICE_ACTION, notify, converter);

        // DEFAULT_NAME is applied after the base constructor has run.
        this.setName(DEFAULT_NAME);
    }

    public boolean collect(PerfOctopusServiceParameter param) {

        // An empty uniqueId is passed when the caller gives none.
        return collect(param, "");
    }

    public boolean collect(PerfOctopusServiceParameter param, String uniqueId) {

        // A parameter with no data field set is rejected before serialising; a null param throws
        // NullPointerException here.
        if (param.isValid() == false) {
            return false;
        }

        // The whole parameter, messageType included, is sent as one JSON string.
        return call(SERVICE_API_COLLECT, JSON.toJSONString(param), uniqueId);
    }

    public boolean collectPerformance(PerformanceData performanceData, String uniqueId)
    {
        // Without base data nothing is sent and false is returned.
        if (this.baseData == null)
            return  false;

        // A fresh parameter is built on each call, so every data field except baseData and
        // performanceData stays null.
        PerfOctopusServiceParameter serviceParameter = new PerfOctopusServiceParameter();
        serviceParameter.baseData = this.baseData;
        serviceParameter.performanceData = performanceData;
        serviceParameter.messageType = PerformanceMessage.PerformanceMessageType.PerformanceMessage;

        return this.collect(serviceParameter, uniqueId);
    }

    /**
     * Follows the same steps as collectPerformance, filling exceptionData and using the
     * ExceptionMessage type; the function, user-action and event methods below differ only in the
     * same way.
     */
    public boolean collectException(ExceptionData data, String uniqueId)
    {
        if (this.baseData == null)
            return  false;

        PerfOctopusServiceParameter serviceParameter = new PerfOctopusServiceParameter();
        serviceParameter.baseData = this.baseData;
        serviceParameter.exceptionData = data;
        serviceParameter.messageType = PerformanceMessage.PerformanceMessageType.ExceptionMessage;

        return this.collect(serviceParameter, uniqueId);
    }

    public boolean collectFunction(FunctionData functionData, String uniqueId)
    {
        if (this.baseData == null)
            return  false;

        PerfOctopusServiceParameter serviceParameter = new PerfOctopusServiceParameter();
        serviceParameter.baseData = this.baseData;
        serviceParameter.functionData = functionData;
        serviceParameter.messageType = PerformanceMessage.PerformanceMessageType.FunctionMessage;

        return this.collect(serviceParameter, uniqueId);
    }


    public boolean collectUserAction(UserActionData data, String uniqueId)
    {
        if (this.baseData == null)
            return  false;

        PerfOctopusServiceParameter serviceParameter = new PerfOctopusServiceParameter();
        serviceParameter.baseData = this.baseData;
        serviceParameter.actionData = data;
        serviceParameter.messageType = PerformanceMessage.PerformanceMessageType.UserActionMessage;

        return this.collect(serviceParameter, uniqueId);
    }

    public boolean collectEvent(EventData data, String uniqueId)
    {
        if (this.baseData == null)
            return  false;

        PerfOctopusServiceParameter serviceParameter = new PerfOctopusServiceParameter();
        serviceParameter.baseData = this.baseData;
        serviceParameter.eventData = data;
        serviceParameter.messageType = PerformanceMessage.PerformanceMessageType.EventMessage;

        return this.collect(serviceParameter, uniqueId);
    }
}
