/*
 * Translation request that adds origin and destination languages, a category and the list of keys
 * to the base parameters.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

public class TranslateParameter extends PadCloudWebServiceParameter implements Serializable {
    public String originLang;
    public String destLang;
    public String category;
    public List<String> transKeys;
}
