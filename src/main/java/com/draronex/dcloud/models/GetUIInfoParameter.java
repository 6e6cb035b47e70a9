/*
 * Upgrade-service request adding ProductSN and a long Timestamp to the inherited fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetUIInfoParameter extends PadCloudUpgradeWebServiceParameter implements Serializable {
    public String ProductSN;

    public long Timestamp;
}
