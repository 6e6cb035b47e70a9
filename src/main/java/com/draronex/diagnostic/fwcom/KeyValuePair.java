package com.draronex.diagnostic.fwcom;

import java.io.Serializable;

/**
 * A key and its value as the cloud services send them ({"Key":…,"Value":…}).
 */
public class KeyValuePair implements Serializable {
    public String Key;
    public String Value;
}
