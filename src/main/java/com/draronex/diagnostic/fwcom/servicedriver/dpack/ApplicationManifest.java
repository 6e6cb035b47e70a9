package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * Manifest of a diagnostic package as a DiagnosticPackageContext or parser hands it out. No
 * package schema in use fills one yet (the current implementations return null), so it carries no
 * fields.
 */
public class ApplicationManifest {
}
