/*
 * Holds one exception raised in a collected method as a plain serializable bean: where it was
 * thrown (namespace, class, method), the call's arguments, remarks, the stack and the message.
 * Nothing is checked, so any field may be null.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

/**
 * An exception thrown out of a collected method: where it happened, the call's arguments and what
 * was thrown.
 */
public class ExceptionData implements Serializable {
    /**
     * Every field is a String, so Java serialization of the record needs nothing further.
     */
    private String namespace;
    private String className;
    private String method;
    private String parameter;
    private String remarks;
    /**
     * The stack is kept as a single string, separate from the message held in text.
     */
    private String stack;
    private String text;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The call's arguments, each preceded by a comma.
     */
    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    /**
     * The exception's message.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
