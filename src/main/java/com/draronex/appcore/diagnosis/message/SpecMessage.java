/*
 * Extends the action message with trouble-code data, a prompt and a topology diagram, writes them
 * as JSON, and pools instances through a Netty Recycler. newInstance takes an object from the
 * pool, and recycle clears every field and hands the object back, so an instance must not be used
 * after recycle. Each DtcItem is serialized by fastjson and joined into an array by hand.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Locale;

public class SpecMessage extends ACTMessage implements Serializable {

    public int status;
    public int isNew;
    public int isUpdate;
    public int updateIndex;
    public int dtcCount;
    public DtcItem[] dtcItems;
    public String prompt;
    public TopologicalDiagramBean topologicalDiagramBean;

    @Override
    public String toJsonString() {
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s," +
                        "\"status\":%s,\"isNew\":%d,\"isUpdate\":%d,\"updateIndex\":%d,\"dtcCount\":%d," +
                        "\"dtcInfo\":%s,\"items\":%s,\"buttons\":%s,\"prompt\":\"%s\"}",
                title, winLeftIndex, winRightIndex, status, isNew, isUpdate, updateIndex,
                dtcCount, DtcItem.toJsonArrayString(dtcItems),
                ACTItem.toJsonArrayString(items), DTCMessage.ButtonItem.toJsonArrayString(buttons), prompt);
    }

    public static class DtcItem implements Serializable {
        public String code;
        public String text;
        public String status;
        public String help;
        public String info;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        /**
         * Unlike the other array writers nearby, a null array here gives [] rather than null;
         * elements must be non-null.
         */
        public static String toJsonArrayString(DtcItem[] data) {
            if (data == null) {
                return "[]";
            }

            if (data.length == 0) {
                return "[]";
            }

            int size = data.length;
            String s = "[";
            for (int i = 0; i < size; ++i) {
                s += (data[i].toJsonString() + ",");
            }
            s = s.length() > 1 ? s.substring(0, s.length() - 1) : s;
            s += "]";

            return s;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s", code, text, status, help, info);
        }
    }

    /**
     * newObject runs only when the pool has no free instance; it stores the handle so that recycle
     * can return this exact object.
     */
    private static final Recycler<SpecMessage> RECYCLER = new Recycler<SpecMessage>() {
        @Override
        protected SpecMessage newObject(Handle<SpecMessage> handle) {
            SpecMessage specMessage = new SpecMessage();
            specMessage.recyclerHandle = handle;
            return specMessage;
        }
    };

    public static SpecMessage newInstance() {
        return RECYCLER.get();
    }

    /**
     * fastjson skips this field in both directions, so the pool handle never appears in JSON and
     * is never read from it.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<SpecMessage> recyclerHandle;

    @Override
    public void recycle() {
        title = null;
        winLeftIndex = 0;
        winRightIndex = 0;
        items = null;
        buttons = null;
        showMode = 0;
        prompt = null;
        status = 0;
        isNew = 0;
        isUpdate = 0;
        updateIndex = 0;
        dtcCount = 0;
        dtcItems = null;
        topologicalDiagramBean = null;
        // Fields are cleared before the handle is released, so the next newInstance gets a blank
        // object. An object built with new has no handle and is only cleared.
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

}
