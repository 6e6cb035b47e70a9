/*
 * Deprecated class with no members; nothing in it can be called.
 */
package com.draronex.diagnostic.fwcom.socket;

@Deprecated
public class BocshResourcesShare {
}
