/*
 * Switches on the torch of the first camera that reports a flash unit and keeps that camera's id,
 * so releaseResource can switch the same camera off. Both methods lock the one shared instance, so
 * only one caller at a time reads or changes the kept id.
 */
package com.peldatix.opera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.draronex.diagnostic.fwcom.ContextHolder;

/**
 * The camera torch: switched on by openFlashlight, off again by releaseResource.
 */
public class FlashUtil {
    private static final FlashUtil instance = new FlashUtil();

    private String torchCameraId;

    public static FlashUtil getInstance() {
        return instance;
    }

    public synchronized boolean openFlashlight() {
        try {
            CameraManager manager = (CameraManager) ContextHolder.getContext().getSystemService(Context.CAMERA_SERVICE);
            // Cameras are tried in the order getCameraIdList gives them, and the first one with a
            // flash wins.
            for (String id : manager.getCameraIdList()) {
                Boolean hasFlash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (hasFlash != null && hasFlash) {
                    manager.setTorchMode(id, true);
                    torchCameraId = id;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no camera has a flash or any camera call throws; the kept id is then left
        // as it was.
        return false;
    }

    public synchronized void releaseResource() {
        // Does nothing if the torch was never switched on here or was already released.
        if (torchCameraId == null) {
            return;
        }
        try {
            CameraManager manager = (CameraManager) ContextHolder.getContext().getSystemService(Context.CAMERA_SERVICE);
            manager.setTorchMode(torchCameraId, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when switching off failed, so a second call does nothing.
        torchCameraId = null;
    }
}
