/*
 * Receives each incoming block of data as a byte array.
 */
package com.draronex.legacycore;

public interface IKC501DataReceiver {
    void onKC501DataArrived(byte[] data);
}
