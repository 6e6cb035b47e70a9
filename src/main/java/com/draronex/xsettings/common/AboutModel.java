/*
 * Plain data holder with two public, mutable string fields.
 */
package com.draronex.xsettings.common;

public class AboutModel {
    public String Name;
    public String attr;
}
