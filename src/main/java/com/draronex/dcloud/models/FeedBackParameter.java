/*
 * Feedback request fields, including an Imgs string array, on top of the SessionID and CultureInfo
 * inherited from PadCloudWebServiceParameter.
 */
package com.draronex.dcloud.models;

public class FeedBackParameter extends PadCloudWebServiceParameter {
    public String Path;
    public String Contact;
    public String BackType;
    public String Content;
    public String SNo;
    public String Model;
    public String AppVer;
    public String UiVer;
    public String[] Imgs;
}
