package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

/**
 * Function usage record of a FunctionMessage. No code in this tree fills or reads its content yet,
 * so it carries no fields.
 */
public class FunctionData implements Serializable {
}
