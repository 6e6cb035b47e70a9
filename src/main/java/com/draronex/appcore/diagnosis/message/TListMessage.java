/*
 * Holds a titled list of status items and writes it as JSON by hand.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class TListMessage implements Serializable {

    public String title;
    public Item [] items;

    /**
     * A null title is replaced by an empty string in the field itself, and with no items array the
     * items key is left out. Null elements are skipped and count decides when a comma is needed,
     * so {a, null, b} gives [A,B].
     */
    public String toJsonString() {
        if (title == null) {
            title = "";
        }
        if (items == null) {
            return "{\"title\":\"" + title + "\"}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\"title\":\"" + title + "\"");

        sb.append(",\"items\":[");
        for (int i = 0, count = 0; i < items.length; ++i) {
            if (items[i] == null) {
                continue;
            }

            if (count >= 1) {
                sb.append("," + items[i].toJsonString());
            } else {
                sb.append(items[i].toJsonString());
            }
            count += 1;
        }
        sb.append("]}");
        return sb.toString();
    }

    public static class Item implements Serializable {
        public int status;
        public String text;
        public String help;

        /**
         * A null text or help is written as an empty string.
         */
        public String toJsonString() {
            return "{\"status\":" + status + ",\"text\":\"" + (text == null ? "" : text) + "\",\"help\":\"" + (help == null ? "" : help) + "\"}";
        }
    }

}
