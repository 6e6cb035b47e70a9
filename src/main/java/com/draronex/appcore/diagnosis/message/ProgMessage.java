/*
 * Plain serializable holder for a titled list of program items, each with text, value, button
 * label, flag and id.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class ProgMessage implements Serializable {
    public String title;
    public ProgItem[] items;

    public static class ProgItem implements Serializable {
        public String explain;
        public String value;
        public String buttonText;
        public byte flag;
        public int id;
    }
}
