/*
 * Callback the channel invokes for each message it reads.
 */
package com.draronex.perfoctopus.core;

import com.draronex.diagnostic.fwcom.servicedriver.perfoctopus.PerformanceMessage;

public interface PerformanceMessageChannelHandler {
    void handleMessage(PerformanceMessage message);
}
