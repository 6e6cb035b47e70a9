package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * One string with latitude first, as in 10.5,20.25.
 */
public class ReportLocationServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    /// <summary>
    /// WGS84 Latitude and longitude, format: Latitude,longitude
    /// </summary>
    public String Position;
}
