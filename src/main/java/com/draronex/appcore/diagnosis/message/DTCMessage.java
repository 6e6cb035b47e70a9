/*
 * Holds a titled array of DTCItem entries, each with a name, text, state, help and a button mask,
 * plus five named ButtonItem fields. ButtonItem writes itself to JSON by hand, and ACTMessage and
 * AdasMessage reuse it for their button arrays.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Locale;

public class DTCMessage implements Serializable {

    public String title;
    public DTCItem[] items;

    public ButtonItem freeze;
    public ButtonItem erase;

    public ButtonItem reportbtn;//report button

    public ButtonItem user1;
    public ButtonItem user2;

    public static class DTCItem implements Serializable {
        public String name;
        public String text;
        public String state;
        public String help;

        public int btnMask;
    }

    public static class ButtonItem implements Serializable {
        public int key;
        public String text;
        public int mask;
        public boolean enabled;

        /**
         * Text is escaped between quotes, and null text becomes the string "null".
         */
        public String toJsonString() {
            // key and mask are written as decimal numbers and enabled as true or false; for
            // example, key 3, text OK, mask 1 and enabled true give
            // {"key":3,"text":"OK","mask":1,"enabled":true}.
            return String.format(Locale.ENGLISH, "{\"key\":%s,\"text\":%s,\"mask\":%s,\"enabled\":%s}",
                    key + "", JSON.toJSONString(String.valueOf(text)), mask + "", enabled);
        }

        /**
         * Comma-joins each button's JSON inside brackets; a null array gives the bare word null
         * and an empty array gives [].
         */
        public static String toJsonArrayString(ButtonItem[] buttonItems) {
            if (null == buttonItems) {
                return "null";
            }
            if (buttonItems.length == 0) {
                return "[]";
            }
            String result = "[";
            for (ButtonItem buttonItem : buttonItems) {
                result += buttonItem.toJsonString() + ",";
            }
            result = result.length() > 1 ? result.substring(0, result.length() - 1) : result;
            result += "]";
            return result;
        }
    }

}
