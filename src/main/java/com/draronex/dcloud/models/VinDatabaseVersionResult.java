/*
 * Holds a version string and a URL for the VIN database as public serializable fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class VinDatabaseVersionResult implements Serializable {
    public String ver;
    public String url;
}
