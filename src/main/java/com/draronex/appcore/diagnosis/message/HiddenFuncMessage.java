/*
 * Serializable message with a title, prompt, hex data source with selection index and count,
 * function data, buttons and input fields reused from DTCMessage and InputMessage.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class HiddenFuncMessage implements Serializable {
    public static class DataSource implements Serializable {
        public String hexContent;
        public int selectIndex;
        public int selectCount;
    }

    public static class FunctionData implements Serializable {
        public String prompt;
        public String hexContent;
    }


    public String title;
    public String prompt;
    public DataSource dataSource;
    public FunctionData functionData;
    public DTCMessage.ButtonItem[] buttons;
    /**
     * Skipped by fastjson in both directions, so binData never appears in the JSON form and is set
     * only in code.
     */
    @JSONField(serialize = false, deserialize = false)
    public byte[] binData;
    public InputMessage.InputField[] fields;
}
