/*
 * Specializes the shared client container to hold DummyClientInfo records.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ClientContainerBase;

public class DummyClientContainer extends ClientContainerBase<DummyClientInfo> {

}
