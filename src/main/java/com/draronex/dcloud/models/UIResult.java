/*
 * Response model that wraps one MenuInfo. MenuInfo names a software display type and a list of
 * software entries that are not to be displayed. Its toString gives a readable form for logs.
 */
package com.draronex.dcloud.models;

import java.util.List;

public class UIResult {
    public MenuInfo menuInfo;

    public static class MenuInfo {
        public String softwareDisplayType;
        public List<String> softwareUndisplayList;

        @Override
        public String toString() {
            return "MenuInfo{" +
                    "softwareDisplayType='" + softwareDisplayType + '\'' +
                    ", softwareUndisplayList=" + softwareUndisplayList +
                    '}';
        }
    }

}
