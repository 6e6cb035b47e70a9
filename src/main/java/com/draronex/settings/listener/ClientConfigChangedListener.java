/*
 * Callback interface whose single method signals a package configuration change.
 */
package com.draronex.settings.listener;

public interface ClientConfigChangedListener {

    void onPkgConfigChanged();
}
