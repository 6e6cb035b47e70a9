/*
 * Carries a titled page of name, value and unit items with buttons, window indices and DtcItem
 * data, and writes it as JSON text by hand. The short form writes only the page fields. The long
 * form adds status, update and dtc fields and takes its buttons as strings that are already JSON.
 * Instances can come from a Netty Recycler pool through newInstance and return to it through
 * recycle.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Locale;

public class ACTMessage implements Serializable {

    public String title;
    public int winLeftIndex = 0;
    public int winRightIndex = 0;

    public ACTItem[] items;
    public DTCMessage.ButtonItem[] buttons;

    public int showMode ;

    public int status;
    public int isNew;
    public int isUpdate;
    public int updateIndex;

    public int dtcCount;

    public SpecMessage.DtcItem[] dtcItems;

    public String toJsonString() {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s," +
                        "\"buttons\":%s,\"showMode\":%s}",
                title,
                winLeftIndex,
                winRightIndex,
                ACTItem.toJsonArrayString(items),
                DTCMessage.ButtonItem.toJsonArrayString(buttons),
                showMode);
    }

    /**
     * Unlike toJsonString(), this form takes its buttons from btnValueCache rather than from the
     * buttons field.
     */
    public String toJsonString(String[] btnValueCache) {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"status\":%s" +
                        ",\"isNew\":%d,\"isUpdate\":%d,\"updateIndex\":%d,\"dtcCount\":%d" +
                        ",\"dtcInfo\":%s,\"items\":%s,\"buttons\":%s" +
                        ",\"showMode\":%s}",
                title,
                winLeftIndex,
                winRightIndex,
                status,
                isNew,
                isUpdate,
                updateIndex,
                dtcCount,
                SpecMessage.DtcItem.toJsonArrayString(dtcItems),
                ACTItem.toJsonArrayString(items),
                fromButtonCache(btnValueCache),
                showMode);
    }

    /**
     * Joins the cached strings with commas inside brackets without quoting them, so each one must
     * already be JSON; for example, {"key":1} and {"key":2} give [{"key":1},{"key":2}].
     */
    private String fromButtonCache(String[] btnValueCache) {
        if (null == btnValueCache) {
            return "null";
        }
        if (btnValueCache.length == 0) {
            return "[]";
        }
        String result = "[";
        for (String btnValue:btnValueCache) {
            result += btnValue + ",";
        }
        // Removes the trailing comma left by the loop.
        result = result.length() > 1 ? result.substring(0, result.length() - 1) : result;
        result += "]";
        return result;
    }

    public static class ACTItem implements Serializable {
        public String name;
        public String value;
        public String unit;

        public int id;

        public int status;

        public String toJsonString() {
            // fastjson writes the public fields, so id and status appear in this output even
            // though toString leaves them out.
            return JSON.toJSONString(this);
        }

        public static String toJsonArrayString(ACTItem[] items) {
            if (null == items) {
                return "null";
            }
            if (items.length == 0) {
                return "[]";
            }
            String result = "[";
            for (ACTItem item : items) {
                result += item.toJsonString() + ",";
            }
            result = result.length() > 1 ? result.substring(0, result.length() - 1) : result;
            result += "]";
            return result;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s,%s,%s", name, value, unit);
        }

        /**
         * @return whether another is equal this object.
         */
        public boolean isEquals(ACTItem another) {
            if (null == another) {
                return false;
            }
            // Compares the comma-joined name, value and unit, so id and status are ignored and a
            // null field compares as the text null.
            return toString().equals(another.toString());
        }
    }


    /**
     * Creates a new message only when the pool is empty, and stores its handle so that recycle can
     * return it.
     */
    private static final Recycler<ACTMessage> RECYCLER = new Recycler<ACTMessage>() {
        @Override
        protected ACTMessage newObject(Handle<ACTMessage> handle) {
            ACTMessage result = new ACTMessage();
            result.recyclerHandle = handle;
            return result;
        }
    };

    public static ACTMessage newInstance() {
        return RECYCLER.get();
    }

    /**
     * Kept out of fastjson output and input, so the pool handle never appears in JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<ACTMessage> recyclerHandle;

    /**
     * Resets the fields that toJsonString() writes and returns the object to the pool. A message
     * built with new has no handle, so it is only reset.
     */
    public void recycle() {
        title = null;
        winLeftIndex = 0;
        winRightIndex = 0;
        items = null;
        buttons = null;
        showMode = 0;
        if (null != recyclerHandle) {
            recyclerHandle.recycle(this);
        }
    }
}
