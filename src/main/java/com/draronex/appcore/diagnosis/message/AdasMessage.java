/*
 * Serializable holder for a popup's title, content title and text, buttons, and images, where each
 * image has a URL and tip text.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class AdasMessage implements Serializable {

    public String title;//弹框标题
    public String contentTitle;//内容标题
    public String contentText;//内容正文
    public DTCMessage.ButtonItem[] buttons;//底部按钮
    public PictureInfo[] images;//图片

    public static class PictureInfo implements Serializable {
        public String url;
        public String tips;
    }

}
