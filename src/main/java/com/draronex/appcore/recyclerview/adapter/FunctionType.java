/*
 * Function-type enum whose single constant denotes a dialog.
 */
package com.draronex.appcore.recyclerview.adapter;

public enum FunctionType {
TYPE_DIALOG
}
