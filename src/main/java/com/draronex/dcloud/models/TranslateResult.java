/*
 * Holds the translated values as a plain public string array.
 */
package com.draronex.dcloud.models;

public class TranslateResult {
    public String[] transValues;
}
