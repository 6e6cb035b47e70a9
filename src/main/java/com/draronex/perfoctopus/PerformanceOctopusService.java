/*
 * Builds the implementation in a field initializer, which runs after the AIDLService constructor
 * so its getters are usable, then registers it through setServiceImpl.
 */
package com.draronex.perfoctopus;

import com.draronex.diagnostic.fwcom.AIDLService;

public class PerformanceOctopusService extends AIDLService {

    private PerformanceOctopusServiceImpl serviceImpl=
            new PerformanceOctopusServiceImpl(
                    getClientContainer(),
                    getNotificationQueueManager(),
                    getNotificationSchedulerManager());

    public PerformanceOctopusService() {
        setServiceImpl(serviceImpl);
    }
}
