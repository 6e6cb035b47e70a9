/*
 * Serializable list of item strings with a title and a cap on how many can be selected.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class ListMessage implements Serializable {
    public String title;
    public String[] items;
    public int maxSelectedNum;

}
