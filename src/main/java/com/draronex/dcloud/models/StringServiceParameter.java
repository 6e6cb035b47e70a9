/*
 * Request parameter that adds one field, itself named String, to the base parameters.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class StringServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    public String String;
}
