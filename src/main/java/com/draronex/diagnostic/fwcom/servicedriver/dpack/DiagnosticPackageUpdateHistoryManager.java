/*
 * An empty class: it declares no fields, methods or constructors.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

public class DiagnosticPackageUpdateHistoryManager {
}
