/*
 * Login request adding a long TimeOffset, NetworkTag and ClientID to the inherited session fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class LoginServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    public long TimeOffset;
    public String NetworkTag;

    public String ClientID;


}
