/*
 * Runs taskCall on a new thread through a FutureTask and waits up to the given number of seconds,
 * or 10 when that is zero or negative. If the wait times out or is interrupted, or the task
 * throws, the task is cancelled with interruption and errorCall's value is returned instead.
 * isDone, isCancelled and cancel act on the task from the latest get call, so get must run first.
 */
package com.draronex.dcloud;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

 public abstract class TaskHelper<T> {

     /**
      * Wait limit in seconds, not milliseconds.
      */
     private int timeout = 0;
     private T t;
     private FutureTask<T> futureTask = null;

     public TaskHelper(int outTime){
         timeout = outTime;
     }

     class Task implements Callable<T> {

         @Override
         public T call() {
             return taskCall();
         }
     }

     /**
      * 入口函数 get调用代码
      */
     public T get() {
         try {
             Task task = new Task ();
             futureTask = new FutureTask<> ( task );
             Thread thread = new Thread ( futureTask );
             thread.start ();
             if (timeout<=0){
                 t = futureTask.get ( 10, TimeUnit.SECONDS );
             }else{
                 t = futureTask.get ( timeout, TimeUnit.SECONDS );
             }

         } catch (Exception e) {
             futureTask.cancel ( true );
             t = errorCall ( e );
         }
         return t;
     }

     /**
      * 判定当前任务是否执行完毕
      */
     public boolean isDone() {
         return futureTask.isDone ();
     }

     /**
      * 判定当前任务是否取消
      */
     public boolean isCancelled() {
         return futureTask.isCancelled ();
     }

     /**
      * 取消当前任务
      */
     public void cancel() {
         futureTask.cancel ( true );
     }

     /**
      * 函数调用接口，在异常时调用
      *
      * @param e
      * @return
      */
     protected abstract T errorCall(Exception e);

     /**
      * 函数调用接口，在该接口下面运行目标代码
      *
      * @return
      */
     protected abstract T taskCall();
 }
