/*
 * A plain holder for one location fix: type, coordinates, accuracy, altitude, bearing and speed,
 * plus address parts as strings. It has public nullable fields and no logic.
 */
package com.draronex.appcore.common;

public class GeoPosition {
    //位置类型
    public Integer LocationType;

    //纬度
    public Double Latitude;
    //经度
    public Double Longitude;

    //准确度
    public Float Accuracy;

    //高度
    public Float Altitude;
    //移动方向
    public Float Bearing;
    //移动速度
    public Float Speed;

    /**
     * Boxed, so null means the status was never set.
     */
    public Integer GpsAccuracyStatus;

    /**
     * Kept as text; no format is enforced here.
     */
    public String LocationTime;

    public String Country;
    public String Province;
    public String City;
    public String CityCode;
    public String Address;
    public String Street;
    public String StreetNum;
    public String District;
    public String PoiName;
    public String AoiName;
    public String AdCode;
    public String BuildingId;
    public String Floor;
}
