package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class MessageMessage implements Serializable {
    public String title;
    public String text;
    public int flag;
    public int index;

    public String toJsonString() {
        // A null title or text is formatted as the quoted text "null".
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"text\":\"%s\",\"flag\":%d,\"index\":%d}", this.title, this.text, this.flag, this.index);
    }
}
