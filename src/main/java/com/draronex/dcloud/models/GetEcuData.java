/*
 * Plain query holder that extends no base class, so it carries no SessionID.
 */
package com.draronex.dcloud.models;

public class GetEcuData {
    /**
     * device serial no
     */
    public String sno;
    public String queryType;
    public String text;
    public String prefix;
    public String nextMarker;
    public Integer pageSize;
}
