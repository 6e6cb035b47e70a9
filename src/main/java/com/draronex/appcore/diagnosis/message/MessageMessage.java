package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class MessageMessage implements Serializable {
    public String title;
    public String text;
    public int flag;
    public int index;

    public String toJsonString() {
        // A null title or text is formatted as the quoted text "null". Both are escaped, so
        // quotes, backslashes and line breaks in them stay inside their JSON strings.
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"text\":\"%s\",\"flag\":%d,\"index\":%d}", CDSMessage.escapeJson(String.valueOf(this.title)), CDSMessage.escapeJson(String.valueOf(this.text)), this.flag, this.index);
    }
}
