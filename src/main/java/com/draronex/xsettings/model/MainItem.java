/*
 * Holds an int image value and a display name, both set by the constructor.
 */
package com.draronex.xsettings.model;

public class MainItem {
    public int img;
    public String ShowName;
    public MainItem(int img, String showName) {
        this.img = img;
        ShowName = showName;
    }
}
