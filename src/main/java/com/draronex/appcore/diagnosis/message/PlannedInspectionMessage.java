/*
 * Extends CommonMessage with a type, selection texts, buttons and two pages. TabItem, a parameter
 * with a type, is shared by both pages: InitPage lists tabs under a description, and each DTCItem
 * lists tabs under its code.
 */
package com.draronex.appcore.diagnosis.message;

public class PlannedInspectionMessage extends CommonMessage {
    public int type;
    public String[] selectTexts;
    public CommonButton[] buttons;
    public static class TabItem {
        public String parameter;
        public int type;
    }
    public static class InitPage {
        public String description;
        public TabItem[] tabItems;
    }
    public static class DTCItem {
        public String code;
        public String description;
        public TabItem[] tabItems;
    }
    public static class DTCPage {
        public String title;
        public DTCItem[] dtcItems;
    }
    public InitPage initPage;
    public DTCPage dtcPage;
}
