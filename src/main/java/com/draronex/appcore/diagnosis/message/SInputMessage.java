/*
 * Extends InputMessage with content text and an image URL.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class SInputMessage extends InputMessage implements Serializable {
    public String contentText;
    public String imgUrl;
}
