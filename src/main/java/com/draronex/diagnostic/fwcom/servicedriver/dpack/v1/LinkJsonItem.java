package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

/**
 * One entry of a link.json file: the linked package's path and the menu to open in it.
 */
public class LinkJsonItem {
    private String path;
    private String menu;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }
}
