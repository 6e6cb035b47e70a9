/*
 * Holds a titled list of name and value pairs with buttons, plus a flag that sets the text layout.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class VersionMessage implements Serializable {
    public String title;
    public DTCMessage.ButtonItem[] buttons;
    //text布局样式 true 居左  false 居中
    public boolean canSelectItem;
    public VersionItem[] items;

    public static class VersionItem implements Serializable {
        public String name;
        public String value;
    }
}
