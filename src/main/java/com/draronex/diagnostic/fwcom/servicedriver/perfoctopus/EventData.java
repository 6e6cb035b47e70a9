package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

/**
 * Tracking event record of an EventMessage. No code in this tree fills or reads its content yet,
 * so it carries no fields.
 */
public class EventData implements Serializable {
}
