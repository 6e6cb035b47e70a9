/*
 * Holds a titled list of items, each with a name, result, current and total counts, button label
 * and state, flag and status, plus one bottom button.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class SmartMessage implements Serializable {
    public String title;
    public int count;
    public String bottomBtnText;
    public int bottomBtnState;
    public SmartItem[] items;

    public static class SmartItem implements Serializable {
        public String name;
        public String result;
        public int current;
        public int total;
        public String button;
        public int btnState;
        public String flag;
        public String status;
    }
}
