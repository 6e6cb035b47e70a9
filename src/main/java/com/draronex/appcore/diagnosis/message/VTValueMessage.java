/*
 * Holds a titled voltage group and temperature group and writes them as JSON by hand, each group
 * through GroupItem and each value through Item.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class VTValueMessage implements Serializable {
    public String title;
    public boolean all;
    public GroupItem voltage;
    public GroupItem temperature;

    public VTValueMessage() {
        all = false;
    }

    /**
     * A null title is set to empty in the field itself, and all goes out as a bare true or false.
     * A missing group is written as an empty object {}, so both group keys are always present.
     */
    public String toJsonString() {
        if (title == null) {
            title = "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\"title\":\"" + title + "\"");
        sb.append(",\"all\":" + all);
        if (voltage != null) {
            sb.append(",\"voltage\":" + voltage.toJsonString());
        } else {
            sb.append(",\"voltage\":{}");
        }
        if (temperature != null) {
            sb.append(",\"temperature\":" + temperature.toJsonString());
        } else {
            sb.append(",\"temperature\":{}");
        }
        sb.append('}');

        return sb.toString();
    }


    public static class GroupItem {
        public String min;
        public String max;
        public String title;
        public Item [] items;

        /**
         * Null min, max and title are replaced by empty strings in the fields themselves. items is
         * always written: as [] when null, with null elements skipped and commas placed only
         * between the elements that are written.
         */
        public String toJsonString() {
            if (min == null) {
                min = "";
            }

            if (max == null) {
                max = "";
            }

            if (title == null) {
                title = "";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("{\"min\":\"" + min + "\",\"max\":\"" + max
                    + "\",\"title\":\"" + title + "\"");
            sb.append(",\"items\":");
            sb.append('[');
            if (items != null) {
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
            }
            sb.append("]}");
            return sb.toString();
        }
    }

    public static class Item {
        public int id;
        public String text;
        public String value;

        /**
         * id is a bare number, and a null text or value becomes an empty string, so a blank item
         * writes id 0 with two empty strings.
         */
        public String toJsonString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"id\":" + id + ",\"text\":\"" + (text == null ? "" : text)
                    + "\",\"value\":\"" + (value == null ? "" : value) + "\"");
            sb.append('}');

            return sb.toString();
        }
    }
}
