/*
 * Serializable pair of a button's text and an integer state.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class CommonButton implements Serializable {
    public String text;
    public int state;
}
