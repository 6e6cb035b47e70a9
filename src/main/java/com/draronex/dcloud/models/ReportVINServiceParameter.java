/*
 * Request payload that adds vin, vinpic and five car* strings to the fields inherited from
 * PadCloudWebServiceParameter.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ReportVINServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    public String vin;
    public String vinpic;
    public String carmodel;
    public String carserie;
    public String carnameplate;
    public String carstyle;
    public String caroutput;
}
