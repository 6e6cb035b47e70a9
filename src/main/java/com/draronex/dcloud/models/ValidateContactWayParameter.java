/*
 * Request payload that adds ClientID, Email and Phone to the base parameters so the contact
 * details can be validated.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ValidateContactWayParameter extends PadCloudWebServiceParameter implements Serializable {
    public String ClientID;
    public String Email;
    public String Phone;
}
