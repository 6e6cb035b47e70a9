/*
 * Carries a VIN and a log path between components, either as an Android Parcel or as text bytes.
 * The Parcel path writes and reads the two strings in the same order. str2Bytes emits the text of
 * toString, and bytes2String fills this object from JSON-style text parsed with fastjson, so the
 * output of toString is the byte format the pair exchanges.
 */
package com.draronex.diagnostic.davm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;

public class VMVinScanerEntity implements Parcelable {

    private String vin;
    private String vinLogPath;

    public VMVinScanerEntity() {
    }
    public VMVinScanerEntity(Parcel in) {
        // Fields are read in the order writeToParcel writes them. Reordering either side mixes up
        // the two values.
        vin = in.readString();
        vinLogPath = in.readString();
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVinLogPath() {
        return vinLogPath;
    }

    public void setVinLogPath(String vinLogPath) {
        this.vinLogPath = vinLogPath;
    }

    @Override
    public String toString() {
        // A null field prints as the word null inside quotes, for example vin:'null'.
        return "{vin:'" + vin + "', vinLogPath:'" + vinLogPath + "'}";
    }
    public byte[] str2Bytes(){
        try {
            // Uses the platform default charset, the same one new String(bytes) uses in
            // bytes2String on that device.
            return toString().getBytes(Charset.defaultCharset());
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
    /**
     * Fills this instance in place and returns it.
     */
    public VMVinScanerEntity bytes2String(byte[] bytes){
        String tmp = new String(bytes);
        Log.e("VMVinScanerEntity", "bytes2String: "  + tmp);
        JSONObject object = null;
        try{
            object= JSONObject.parseObject(tmp);
        }catch (Exception e){
            Log.e("VMVinScanerEntity", e.getMessage());
        }
        // A missing key or unparsable text leaves the field as an empty string rather than the
        // previous value.
        if(object != null && object.containsKey("vin")){
            this.setVin(object.getString("vin"));
        }else{
            this.setVin("");
        }
        if(object != null && object.containsKey("vinLogPath")){
            this.setVinLogPath(object.getString("vinLogPath"));
        }else{
            this.setVinLogPath("");
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vin);
        dest.writeString(vinLogPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VMVinScanerEntity> CREATOR = new Creator<VMVinScanerEntity>() {
        @Override
        public VMVinScanerEntity createFromParcel(Parcel in) {
            return new VMVinScanerEntity(in);
        }

        @Override
        public VMVinScanerEntity[] newArray(int size) {
            return new VMVinScanerEntity[size];
        }
    };

    public byte[] getBytesVin(){
        // Throws NullPointerException when vin is null, as it is on a default-constructed entity.
        return this.getVin().getBytes(Charset.defaultCharset());
    }
}
