/*
 * Models a data-stream page: title, button flags and texts, a visible window given by left and
 * right item indices, and items carrying a value, limits, a reference and help. The page JSON is
 * built by hand with text passed through escapeJson, either with every item or with only the items
 * in the window. Each item is written by fastjson. copy duplicates the page fields but shares the
 * item array.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.Locale;

public class CDSMessage implements Serializable {

    public String title;//标题
    public boolean hasHelpBtn;//帮助按钮显示隐藏
    public boolean hasUserBtn1;//添加用户按钮1
    public boolean hasUserBtn2;//添加用户按钮2
    public boolean hasReference;//参考值显示隐藏
    public boolean hasReferenceReal;//参考值显示隐藏
    public boolean showRefBtn;//快照按钮显示隐藏

    public String userBtn1Text;//用户按钮1的文本
    public String userBtn2Text;//用户按钮2的文本

    public CDSItem[] items;

    public int winLeftIndex;// 显示数据滑动范围的左边索引
    public int winRightIndex;// 显示数据滑动范围的右边索引
    public boolean showMode;

    public CDSMessage copy(){
        // Shallow copy: the new message points at the same items array, so a change to an item
        // shows in both; CDSItem.copy gives independent items.
        CDSMessage result = new CDSMessage();
        result.title = title;
        result.hasHelpBtn = hasHelpBtn;//帮助按钮显示隐藏
        result.hasUserBtn1 = hasUserBtn1;//添加用户按钮1
        result.hasUserBtn2 = hasUserBtn2;//添加用户按钮2
        result.hasReference = hasReference;//参考值显示隐藏
        result.hasReferenceReal = hasReferenceReal;//参考值显示隐藏

        result.userBtn1Text = userBtn1Text;//用户按钮1的文本
        result.userBtn2Text = userBtn2Text;//用户按钮2的文本

        result.winLeftIndex = winLeftIndex;// 显示数据滑动范围的左边索引
        result.winRightIndex = winRightIndex;// 显示数据滑动范围的右边索引

        result.showRefBtn = showRefBtn;//快照按钮显示隐藏

        result.showMode = showMode;

        result.items = items;
        return result;
    }

    /**
     * Strings are escaped and go between quotes, so a null button text becomes "null".
     */
    public String toJsonString() {
        // hasReferenceReal is not written; booleans and indices are written without quotes.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s,\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s}",
                escapeJson(title),
                hasHelpBtn,
                hasUserBtn1,
                hasUserBtn2,
                hasReference,
                showRefBtn,
                showMode,
                escapeJson(userBtn1Text),
                escapeJson(userBtn2Text),
                winLeftIndex,
                winRightIndex,
                CDSItem.toJsonArrayString(items));
    }

    // Only the items inside the visible window are serialized.
    public String toJsonString(boolean isAddWinSize) {
        // The window size is winRightIndex - winLeftIndex + 1; for example, left 3 and right 7
        // requests items 3 to 7.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s,\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s}",
                escapeJson(title),
                hasHelpBtn,
                hasUserBtn1,
                hasUserBtn2,
                hasReference,
                showRefBtn,
                showMode,
                escapeJson(userBtn1Text),
                escapeJson(userBtn2Text),
                winLeftIndex,
                winRightIndex,
                CDSItem.toJsonArrayString(items, winLeftIndex, winRightIndex - winLeftIndex + 1));
    }

    // Escapes text for use between JSON quotes; null stays as null. The message classes of this
    // package share it.
    static String escapeJson(String s) {
        if (s == null) {
            return "null";
        }
        // fastjson returns the value wrapped in quotes, so the outer quotes are cut off; for
        // example, say "hi" becomes say \"hi\".
        String quoted = JSON.toJSONString(s);
        return quoted.substring(1, quoted.length() - 1);
    }

    public static class CDSItem implements Serializable {

        public String id;
        public String name;//数据流名字
        public String value;//数据流值
        public String unit;//数据流单位

        public String text;//该条数据流的文本
        public String help;//该条数据流的帮助文件路径

        public String min;
        public String max;

        public String realMin;
        public String realMax;

        public String refValue;
        public String refMin;
        public String refMax;

        public String custom;
        public long pgId;

        public String hexid;
        public String ref;

        public String getHexid() {
            return hexid;
        }

        public CDSItem copy() {
            // Copies each field one at a time, so a field added to CDSItem must also be added
            // here, or copies will lose it.
            CDSItem result = new CDSItem();
            result.hexid = hexid;
            result.pgId = pgId;
            result.id = id;
            result.name = name;
            result.value = value;
            result.unit = unit;
            result.help = help;
            result.ref = ref;

            result.min = min;
            result.max = max;

            result.realMin = realMin;
            result.realMax = realMax;

            result.refValue = refValue;
            result.refMin = refMin;
            result.refMax = refMax;

            result.text = text;
            result.custom = custom;

            return result;
        }

        public String toJsonString() {
            // Null string fields are written as empty strings rather than as null.
            return JSON.toJSONString(this, SerializerFeature.WriteNullStringAsEmpty);
        }

        public static String toJsonArrayString(CDSItem[] items, int winLeftIndex, int viewSize) {
            if (null == items) {
                return "null";
            }
            if (items.length == 0) {
                return "[]";
            }
            // A window that starts at or past the end of the array produces an empty array.
            if (items.length <= winLeftIndex) {
                return "[]";
            }
            // Clamps the window to the items that remain; for example, 6 items with left 3 and
            // size 5 give min(5, 3) = 3, so items 3 to 5 are written.
            int winMaxViewSize = Math.min(viewSize, items.length - winLeftIndex);
            String result = "[";
            for (int i = winLeftIndex; i < winLeftIndex + winMaxViewSize; i++) {
                result += items[i].toJsonString() + ",";
            }
            // When viewSize is zero or less (for example, right 2 and left 4 give -1), the loop
            // adds nothing and result stays "[", so the length check keeps it and [] is returned.
            result = result.length() > 1 ? result.substring(0, result.length() - 1) : result;
            result += "]";
            return result;
        }

        /**
         * Writes every item; a null array gives the bare word null and an empty array gives [].
         */
        public static String toJsonArrayString(CDSItem[] items) {
            if (null == items) {
                return "null";
            }
            if (items.length == 0) {
                return "[]";
            }
            String result = "[";
            for (CDSItem item : items) {
                result += item.toJsonString() + ",";
            }
            result = result.length() > 1 ? result.substring(0, result.length() - 1) : result;
            result += "]";
            return result;
        }

    }
}
