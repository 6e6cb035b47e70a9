/*
 * Five display-mode constants, passed to RVScrollState.onSetFragment.
 */
package com.draronex.appcore.recyclerview;

public enum ShowType {
    SHOW_DEFAULT, SHOW_SELECT, SHOW_LINE, SHOW_ZOOM, SHOW_PREV
}
