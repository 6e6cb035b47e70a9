/*
 * A grid message with a focus index and buttons, written after the grid's title and rows.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class ShelfMessage extends GridMessage implements Serializable {
    public int focus;
    public DTCMessage.ButtonItem[] buttons;

    @Override
    public String toJsonString() {
        // String.valueOf turns a null title into the text null.
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"rows\":%s,\"buttons\":%s,\"focus\":%s}",
                CDSMessage.escapeJson(String.valueOf(title)), GridRow.toJsonArrayString(rows), DTCMessage.ButtonItem.toJsonArrayString(buttons), focus);
    }
}
