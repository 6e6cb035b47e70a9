/*
 * Serializable holder with a single flag telling whether a button is shown.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class CtrlPinMessage implements Serializable {
    public boolean showBtn;
}
