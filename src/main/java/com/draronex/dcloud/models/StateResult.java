/*
 * Generic response envelope with an int code, a message and a data payload of type TResult.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class StateResult<TResult> implements Serializable {
    public int code;
    public String msg;
    public TResult data;
}
