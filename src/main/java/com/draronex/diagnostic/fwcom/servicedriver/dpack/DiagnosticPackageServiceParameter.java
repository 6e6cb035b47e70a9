/*
 * Carries no fields; serves only as the client's parameter type.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

public class DiagnosticPackageServiceParameter implements Serializable {

	public DiagnosticPackageServiceParameter() {
		super();
	}
}
