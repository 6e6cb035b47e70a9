/*
 * Carries one record of eight fields, an int id and seven strings, that Android components can
 * pass to each other as a Parcelable. writeToParcel writes the fields in a fixed order. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must always
 * be changed together. toString renders every field in a brace-delimited key:value form for
 * logging.
 */
package com.draronex.dcloud.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportUnknownVinResult implements Parcelable {

    private int id;
    private String vin;
    private String sno;
    private String ver;
    private String uptime;
    private String state;
    private String oper_man;
    private String oper_time;

    public ReportUnknownVinResult() {

    }


    /**
     * Reads id first as an int, then vin, sno, ver, uptime, state, oper_man and oper_time as
     * strings, which is exactly the order writeToParcel writes them. Reordering either side would
     * shift every later value into the wrong field.
     */
    protected ReportUnknownVinResult(Parcel in) {
        id = in.readInt();
        vin = in.readString();
        sno = in.readString();
        ver = in.readString();
        uptime = in.readString();
        state = in.readString();
        oper_man = in.readString();
        oper_time = in.readString();
    }

    /**
     * The Parcelable contract requires this object. The framework calls createFromParcel to
     * rebuild an instance and newArray to allocate a typed array.
     */
    public static final Creator<ReportUnknownVinResult> CREATOR = new Creator<ReportUnknownVinResult>() {
        @Override
        public ReportUnknownVinResult createFromParcel(Parcel in) {
            return new ReportUnknownVinResult(in);
        }

        @Override
        public ReportUnknownVinResult[] newArray(int size) {
            return new ReportUnknownVinResult[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public void setOper_man(String oper_man) {
        this.oper_man = oper_man;
    }

    public void setOper_time(String oper_time) {
        this.oper_time = oper_time;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public int getId() {
        return id;
    }

    public String getOper_man() {
        return oper_man;
    }

    public String getOper_time() {
        return oper_time;
    }

    public String getSno() {
        return sno;
    }

    public String getState() {
        return state;
    }

    public String getUptime() {
        return uptime;
    }

    public String getVer() {
        return ver;
    }

    public String getVin() {
        return vin;
    }


    /**
     * Returns 0 because none of the fields holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeString(vin);
        dest.writeString(sno);
        dest.writeString(ver);
        dest.writeString(uptime);
        dest.writeString(state);
        dest.writeString(oper_man);
        dest.writeString(oper_time);

    }

    /**
     * Produces text such as {id:3, vin:'ABC', sno:'X1', ...}. String values are placed in single
     * quotes as they are, and a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "{" +
                "id:" + id +
                ", vin:'" + vin + '\'' +
                ", sno:'" + sno + '\'' +
                ", ver:'" + ver + '\'' +
                ", uptime:'" + uptime + '\'' +
                ", state:'" + state + '\'' +
                ", oper_man:'" + oper_man + '\'' +
                ", oper_time:'" + oper_time + '\'' +
                '}';
    }
}
