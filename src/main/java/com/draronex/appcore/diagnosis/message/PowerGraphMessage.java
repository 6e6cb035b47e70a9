/*
 * Carries a power-balance chart screen and writes it as a JSON object by hand. The screen holds a
 * title, speed and y-axis marker values, one engine speed reading, the current cylinder bars,
 * earlier snapshots of those bars, buttons and help text. toJsonString writes int arrays through
 * intArrayToJsonString, cylinders through the AirCylinder array and list writers, buttons through
 * DTCMessage.ButtonItem, and text through CDSMessage.escapeJson. The byte constants are the values
 * an AirCylinder's state field holds.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class PowerGraphMessage implements Serializable {
    /**
     * 汽缸状态：不可用，即灰色状态
     */
    public static final byte CYLINDER_STAT_NONE = 0;
    /**
     * 汽缸状态：抬头，可用，即红色状态
     */
    public static final byte CYLINDER_STAT_DISABLE = 1;
    /**
     * 汽缸状态：正常，可用，即蓝色状态
     */
    public static final byte CYLINDER_STAT_NORMAL = 2;
    /**
     * 汽缸状态：按下，选中，可用，即黄色状态
     */
    public static final byte CYLINDER_STAT_PRESSED = 3;
    /**
     * 标题
     */
    public String title;
    /**
     * 汽车标识线
     */
    public int speedLines[];
    /**
     * 发动机转速
     */
    public EngineRoteSpeed engineRoteSpeed;
    /**
     * y轴标识线
     */
    public int yLines[];
    /**
     * 汽缸数据
     */
    public AirCylinder airCylinders[];
    /**
     * 历史汽缸数据
     */
    public List<AirCylinder[]> historyLines;
    /**
     * 按钮
     */
    public DTCMessage.ButtonItem [] buttons;
    /**
     * 帮助
     */
    public String helpContent;

    /**
     * Keys come out in a fixed order. String fields are escaped and wrapped in quotes, while
     * arrays and nested objects are inserted as they are. engineRoteSpeed must be non-null because
     * its toJsonString is called directly. Null int arrays, a null cylinder array and a null
     * history list come out as JSON null.
     */
    public String toJsonString() {
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"speedLines\":%s,\"engineRoteSpeed\":%s," +
                        "\"yLines\":%s,\"airCylinders\":%s,\"historyLines\":%s," +
                        "\"buttons\":%s,\"helpContent\":\"%s\"}",
                CDSMessage.escapeJson(title),
                intArrayToJsonString(speedLines),
                engineRoteSpeed.toJsonString(),
                intArrayToJsonString(yLines),
                AirCylinder.toJsonArrayString(airCylinders),
                AirCylinder.toJsonArrayString(historyLines),
                DTCMessage.ButtonItem.toJsonArrayString(buttons),
                CDSMessage.escapeJson(helpContent));
    }

    /**
     * Returns null for a null array and [] for an empty one. Otherwise each value is appended with
     * a trailing comma and the last comma is cut before the bracket closes, so {3, 7} becomes
     * [3,7, and then [3,7].
     */
    private static String intArrayToJsonString(int[] data){
        if (data == null) {
            return "null";
        }

        if (data.length == 0) {
            return "[]";
        }

        String s = "[";

        int size = data.length;
        for (int i = 0;i < size; ++i) {
            s += (data[i] + ",");
        }
        s = s.length() > 1 ? s.substring(0, s.length() - 1) : s;
        s += "]";
        return s;
    }

    public static class EngineRoteSpeed implements Serializable{
        /**
         * 标题，如："发动机转速(RPM)"
         */
        public String name;
        /**
         * 百分比速度，如："70%"
         */
        public float percent;
        /**
         * 真实速度
         */
        public int value;
        /**
         * 单位
         */
        public String unit;

        /**
         * percent is written through %s as an unquoted number, so 70 becomes 70.0; name and unit
         * are escaped and quoted.
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH, "{\"name\":\"%s\",\"percent\":%s,\"value\":%s,\"unit\":\"%s\"}",
                    CDSMessage.escapeJson(name), percent, value, CDSMessage.escapeJson(unit));
        }

        /**
         * Uses the same null, empty and trailing-comma handling as the int writer; every element
         * must be non-null because its toJsonString is called.
         */
        public static String toJsonArrayString(EngineRoteSpeed []data){
            if (data == null) {
                return "null";
            }

            if (data.length == 0) {
                return "[]";
            }

            String s = "[";

            int size = data.length;
            for (int i = 0; i < size; ++i) {
                s += (data[i].toJsonString() + ",");
            }
            s = s.length() > 1 ? s.substring(0, s.length() - 1) : s;
            s += "]";
            return s;
        }
    }

    public static class AirCylinder implements Serializable {
        /**
         * 汽缸
         */
        public int id;
        /**
         * 汽缸状态
         * @see #CYLINDER_STAT_NONE灰色状态，不可用
         * @see #CYLINDER_STAT_DISABLE红色状态，可用
         * @see #CYLINDER_STAT_NORMAL蓝色状态，可用
         * @see #CYLINDER_STAT_PRESSED黄色状态，可用且被按下选中
         */
        public byte state;
        /**
         * 汽缸名字
         */
        public String name;
        /**
         * 汽缸值，即参与生成汽缸比例的值
         */
        public int value;

        /**
         * id and state go out as bare numbers, so a pressed cylinder writes state 3.
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH, "{\"id\":%s,\"state\":%s,\"name\":\"%s\",\"value\":%s}",
                    id, state, CDSMessage.escapeJson(name), value);
        }

        public static String toJsonArrayString(AirCylinder []data){
            if (data == null) {
                return "null";
            }

            if (data.length == 0) {
                return "[]";
            }

            String s = "[";

            int size = data.length;
            for (int i = 0; i < size; ++i) {
                s += (data[i].toJsonString() + ",");
            }
            s = s.length() > 1 ? s.substring(0, s.length() - 1) : s;
            s += "]";
            return s;
        }

        /**
         * Each inner array goes through the array overload, so a null snapshot becomes a null
         * element and an empty one becomes []; a list of [c1] and [] gives [[{...}],[]].
         */
        public static String toJsonArrayString(List<AirCylinder []>data){
            if (data == null) {
                return "null";
            }

            if (data.size() == 0) {
                return "[]";
            }

            String s = "[";

            for (AirCylinder[] d : data) {
                s += (toJsonArrayString(d) + ",");
            }
            s = s.length() > 1 ? s.substring(0, s.length() - 1) : s;
            s += "]";
            return s;
        }

    }
}
