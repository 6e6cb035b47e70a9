package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Locale;

public class HexMessage implements Serializable {
    public static class HexInput implements Serializable {
        public int index;
        public int value;

        public String toJsonString() {
            return String.format(Locale.ENGLISH, "{\"index\":%d,\"value\":%d}", this.index, this.value);
        }
    }

    public static class AnyPageParameter implements Serializable {
        public int from;
        public int to;
        public HexInput[] data;
    }

    public String title;
    public String sourceFile;
    public String hexData;
    public Integer pageCount;
    public Integer pageIndex;
    public Integer pageSize;
    /**
     * Skipped by fastjson in both directions, and also left out of toJsonString.
     */
    @JSONField(serialize = false, deserialize = false)
    public byte[] data;

    public String toJsonString() {
        // The page fields are Integer, so a null one is formatted as the bare literal null. The
        // title is escaped, so quotes and backslashes in it stay inside its JSON string.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"sourceFile\":\"%s\",\"hexData\":\"%s\",\"pageCount\":%d,\"pageIndex\":%d,\"pageSize\":%d}"
                , CDSMessage.escapeJson(String.valueOf(this.title)), this.sourceFile, this.hexData, this.pageCount, this.pageIndex, this.pageSize);
    }
}
