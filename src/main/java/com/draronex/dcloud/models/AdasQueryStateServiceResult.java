/*
 * ADAS state-query response: the pad serial, the server time and an AdasData entry for each bound
 * part, each with its serial and its bind and end date strings.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**ADAS激活查询结果模型*/
public class AdasQueryStateServiceResult extends PadCloudWebServiceResult implements Serializable {
    /**
     * Data
     */
    public static class AdasData implements Serializable{
        public String PartSerialNo;
        public String BindDateTime;
        public String EndDateTime;
    }

    public String PadSerialNo;
    public String ServerNow;
    public List<AdasData> Parts;
}
