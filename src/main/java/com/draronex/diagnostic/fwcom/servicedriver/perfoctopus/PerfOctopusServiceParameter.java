/*
 * Message sent to the performance service's collect call; it adds a validity check to
 * PerformanceMessage.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

public class PerfOctopusServiceParameter extends PerformanceMessage implements Serializable {

    public boolean isValid() {

        // Valid when at least one data field, baseData included, is non-null; messageType is not
        // checked, so baseData alone passes.
        if (this.actionData != null || this.baseData != null
                || this.eventData != null || this.exceptionData != null
                || this.functionData != null || this.performanceData != null )
            return true;

        return false;
    }
}
