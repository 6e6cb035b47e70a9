/*
 * Holds the client the aspect reports to in a static field; before setServiceClient runs,
 * getServiceClient returns null and reports are skipped.
 */
package com.draronex.perfoctopus;

import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerfOctopusServiceClient;

public class OctopusServiceProvider {

    static PerfOctopusServiceClient serviceClient;

    public static void setServiceClient(PerfOctopusServiceClient serviceClient) {
        OctopusServiceProvider.serviceClient = serviceClient;
    }

    public static PerfOctopusServiceClient getServiceClient() {
        return serviceClient;
    }
}
