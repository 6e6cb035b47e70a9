/*
 * Upgrade-service request adding ProductSN to the inherited Ticket, Server and CultureInfo.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetLanguageInfoParameter extends PadCloudUpgradeWebServiceParameter implements Serializable {
    public String ProductSN;
}
