/*
 * Extends CommonMessage with an array of menu items, each holding a title and text.
 */
package com.draronex.appcore.diagnosis.message;

public class PlannedDetectionMenuMessage extends CommonMessage {
    public static class MenuItem {
        public String title;
        public String text;
    }

    public MenuItem[] items;
}
