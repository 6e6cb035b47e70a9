/*
 * Receives the player's START, FRAME and STOP notifications, error notifications included.
 */
package com.draronex.appcore.datastreamplay;

public interface IDataStreamPlayerListener {
    void onDataStreamPlayNotify(DataStreamPlayerNotification dataPlayNotification);
}
