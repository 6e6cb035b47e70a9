/*
 * Marks a method whose call time the aspect measures and reports; name and type are copied into
 * the PerformanceData record, and runtime retention makes them readable by reflection.
 */
package com.draronex.perfoctopus.annotation;

import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerformanceData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//性能收集注解类，使用此注解的方法，在执行完毕后，会被收集性能数据并上报，性能度量单位：时间开销
@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PerformanceCollector {
    String name();//业务名称或者操作名称
    PerformanceData.PerformanceType type();//性能数据分类
}
