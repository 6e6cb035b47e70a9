/*
 * Generic envelope pairing an integer message type with a payload of any type.
 */
package com.draronex.appcore.diagnosis.message;

public class CtrlMessage<T> {

    public int msgType;

    public T data;

}
