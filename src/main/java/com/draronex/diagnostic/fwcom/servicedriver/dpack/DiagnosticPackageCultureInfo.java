package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

/**
 * The language-dependent part of a package: one entry per culture the package ships. It is stored
 * with DiagnosticPackageInfo through fastjson, so the getters decide what is written.
 */
public class DiagnosticPackageCultureInfo implements Serializable {
    private String culture;
    private String text;
    private String description;
    private String iconPath;
    private String topMenuPath;
    private String funcPdfPath;
    private String[] keywords;

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    /**
     * Path of the function description PDF for this culture, null when the package has none.
     */
    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    /**
     * Search words: the description, plus its pinyin forms for Chinese cultures.
     */
    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }
}
