/*
 * Validation result that adds one boolean, IsOK, to the base service result fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ValidateContactWayResult extends PadCloudWebServiceResult implements Serializable {
    public boolean IsOK;
}
