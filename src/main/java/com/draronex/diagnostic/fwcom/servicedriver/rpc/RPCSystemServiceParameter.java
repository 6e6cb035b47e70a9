/*
 * Empty serializable type that fills the client's parameter type slot.
 */
package com.draronex.diagnostic.fwcom.servicedriver.rpc;

import java.io.Serializable;

public class RPCSystemServiceParameter implements Serializable {
}
