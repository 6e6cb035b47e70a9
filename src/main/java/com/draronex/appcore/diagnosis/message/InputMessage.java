/*
 * Serializable input prompt whose fields each carry a label, a FieldType, selected and default
 * values, enabled and required flags, and a maximum length.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class InputMessage implements Serializable {
    public static enum FieldType {
        TEXT, HEX, NUMERIC, NUMERICANDCHARACTER, LIST, CHECKBOX, HEX_AND_DEC
    }

    public static class InputField implements Serializable {
        public String fieldText;
        public FieldType fieldType;
        public String selectedValue;
        public String[] defaultValue;
        public boolean enabled;
        public int maxLen;
        public boolean isRequired;
    }


    public String title;
    public String prompt;
    public InputField[] fields;

}
