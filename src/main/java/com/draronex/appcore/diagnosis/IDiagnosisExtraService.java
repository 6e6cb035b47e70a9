/*
 * Two operations that return a boolean: one takes an on/off value, the other takes none.
 */
package com.draronex.appcore.diagnosis;

public interface IDiagnosisExtraService {

	 boolean switchVCI(boolean on);
	 boolean vciConnect();
}
