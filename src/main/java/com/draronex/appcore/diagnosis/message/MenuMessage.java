/*
 * Serializable menu made of a title and an array of item strings.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class MenuMessage implements Serializable {
    public String title;
    public String[] items;

}
