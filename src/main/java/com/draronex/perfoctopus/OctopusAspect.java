/*
 * Wraps methods carrying the two collector annotations and reports to the client held by
 * OctopusServiceProvider. A performance-annotated method runs inside an around advice. That advice
 * times the call, records whether it succeeded and sends a PerformanceData record, then gives the
 * caller the original result or exception. An exception-annotated method gets an after-throwing
 * advice, which builds an ExceptionData record from the class, package, arguments and exception.
 * Both advices read the annotation from the reflected method and skip reporting while the provider
 * holds no client.
 */
package com.draronex.perfoctopus;

import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.ExceptionData;
import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerfOctopusServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerformanceData;
import com.draronex.perfoctopus.annotation.ExceptionCollector;
import com.draronex.perfoctopus.annotation.PerformanceCollector;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class OctopusAspect {


    /**
     * Matches execution of any method in any type that carries ExceptionCollector; the advice
     * below refers to it by name.
     */
    @Pointcut("execution(@com.draronex.perfoctopus.annotation.ExceptionCollector * *(..))")
    public void exceptionCollector() {
    }

    /**
     * Same form for PerformanceCollector, used by the around advice.
     */
    @Pointcut("execution(@com.draronex.perfoctopus.annotation.PerformanceCollector * *(..))")
    public void performanceCollector() {
    }

    @Around("performanceCollector()")
    public Object wavePerformanceCollector(ProceedingJoinPoint pjp) throws Throwable {

        MethodSignature signature = (MethodSignature) pjp.getSignature();
        String className = signature.getDeclaringType().getSimpleName();
        String method = signature.getName();

        // The pointcut matches only annotated methods, so the annotation is expected to be
        // present; its name and type become the record's fields.
        PerformanceCollector collector = signature.getMethod().getAnnotation(PerformanceCollector.class);

        PerformanceData data = new PerformanceData();
        data.setPerformanceName(collector.name());
        data.setPerformanceType(collector.type());

        // Wall-clock milliseconds around proceed alone, so a call that runs 120 ms and throws is
        // reported with duration 120 and success false.
        long startTime = System.currentTimeMillis();
        Object result=null;
        Exception performanceException=null;
        try {
            result = pjp.proceed();
            data.setSuccess(true);
        }catch (Exception  e){
            // Only Exception is caught, so an Error from proceed leaves before any record is sent.
            // A caught exception is held so that the report goes out first and it is rethrown
            // afterwards.
            performanceException=e;
            data.setSuccess(false);
            e.printStackTrace();
        }
        long elapsed=System.currentTimeMillis()-startTime;
        data.setDurationTime(elapsed);

        PerfOctopusServiceClient client= OctopusServiceProvider.getServiceClient();
        if (null!=client){
            client.collectPerformance(data,"");
        }

        if(performanceException!=null){
            // The same object is rethrown, so the caller sees the original exception, checked ones
            // included, which the advice's throws Throwable permits.
            throw performanceException;
        }
        return result;
    }

    /**
     * The Exception parameter limits this advice to throws of Exception and its subclasses. It
     * runs after the exception leaves the method and does not stop it reaching the caller.
     */
    @AfterThrowing(value = "exceptionCollector()", throwing = "ex")
    public void waveExceptionCollector(JoinPoint joinPoint, Exception ex) {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String classNameSpace = signature.getDeclaringType().getName();
        String className = signature.getDeclaringType().getSimpleName();
        // Keeps the text up to the last dot to leave the package, for example "a.b.Foo" becomes
        // "a.b." and then "a.b". A class with no package gives "".
        String namespace = classNameSpace.substring(0, classNameSpace.lastIndexOf('.') + 1);
        if (namespace.endsWith(".")) {
            namespace = namespace.substring(0, namespace.length() - 1);
        }

        String method = signature.getName();

        String parameter = "";
        Object[] args = joinPoint.getArgs();
        if (null != args && args.length > 0) {
            // Each argument is appended after a comma by string conversion, so the arguments (7,
            // null) give ",7,null" and no arguments give "".
            for (Object a : args) {
                parameter += "," + a;
            }
        }

        ExceptionCollector collector = signature.getMethod().getAnnotation(ExceptionCollector.class);
        ExceptionData data = new ExceptionData();
        data.setClassName(className);
        data.setMethod(method);
        data.setNamespace(namespace);
        data.setParameter(parameter);
        data.setRemarks(collector.remarks());
        // toString yields the exception's class name and message, not its stack frames; getMessage
        // may be null.
        data.setStack(ex.toString());
        data.setText(ex.getMessage());

        PerfOctopusServiceClient client= OctopusServiceProvider.getServiceClient();
        if (null!=client){
            client.collectException(data,"");
        }
    }



}
