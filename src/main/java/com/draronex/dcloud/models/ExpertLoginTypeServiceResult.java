/*
 * Holds code, msg and data as strings, each preset to fixed text until overwritten.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ExpertLoginTypeServiceResult implements Serializable {
    public String code = "10001";
    public String msg = "0";
    public String data = "false";
}
