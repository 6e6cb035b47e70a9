/*
 * Serializable pair of a package name and a long idm value.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class CtrlIDMMessage implements Serializable{
    public String packName;
    public long idm;
}
