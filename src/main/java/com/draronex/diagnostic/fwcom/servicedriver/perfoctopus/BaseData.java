package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

/**
 * Data common to every message of a client (set once with PerfOctopusServiceClient.setBaseData).
 * No code in this tree fills or reads its content yet, so it carries no fields.
 */
public class BaseData implements Serializable {
}
