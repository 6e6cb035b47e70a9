/*
 * Holds one location reading as public, directly assignable fields: coordinates and motion values,
 * the reading's time and type codes, and address text from country down to building. Boxed numeric
 * types let any value stay null when absent.
 */
package com.peldatix.entity;

import java.io.Serializable;
import java.util.Date;

public class Position implements Serializable {
    public Position() {
    }

    public Double Latitude;
    public Double Longitude;
    public Float Accuracy;
    public Float Altitude;
    public Float Bearing;
    public Float Speed;
    public Date LocationTime;
    public Integer LocationType;
    public Integer GpsAccuracyStatus;

    public String Address;
    public String Country;
    public String Province;
    public String City;
    public String CityCode;
    public String District;
    public String Street;
    public String StreetNum;
    public String AdCode;
    public String Floor;
    public String PoiName;
    public String BuildingId;
    public String AoiName;
}
