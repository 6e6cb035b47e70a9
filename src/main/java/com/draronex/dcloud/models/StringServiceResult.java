/*
 * Service result that adds one field, itself named String, to the base result fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class StringServiceResult extends PadCloudWebServiceResult implements Serializable {
    public String String;
}
