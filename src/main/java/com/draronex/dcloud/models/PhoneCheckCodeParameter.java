/*
 * Request carrying a Phone string plus the inherited SessionID and CultureInfo.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class PhoneCheckCodeParameter extends PadCloudWebServiceParameter implements Serializable {
    public String Phone;
}
