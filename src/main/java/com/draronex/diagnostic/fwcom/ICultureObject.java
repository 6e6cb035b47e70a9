package com.draronex.diagnostic.fwcom;

/**
 * Getter and setter for a culture string held by the implementing object.
 */
public interface ICultureObject {
    public String getCulture();

    public void setCulture(String culture);
}
