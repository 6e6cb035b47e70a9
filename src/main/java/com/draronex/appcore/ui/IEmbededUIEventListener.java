/*
 * Callback that EmbededUIManager calls after a copy attempt, passing the returned path.
 */
package com.draronex.appcore.ui;

public interface IEmbededUIEventListener {
    void onEmbledUIReleased(String resourceDir);
}
