/*
 * Turns media mount and unmount and USB attach and detach broadcasts into calls on a single
 * listener supplied at construction. onReceive matches the action, takes the volume URI from the
 * intent data or the UsbDevice from the EXTRA_DEVICE extra, and hands it to the matching post
 * method. Each post method does nothing when the listener is null, and any other action is
 * ignored.
 */
package com.draronex.diagnostic.fwcom.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.util.Log;

public class MediaStateReceiver extends BroadcastReceiver {

    public interface IMediaStateReceiverListener {
        void onMediaMounted(Uri pathUri);
        void onMediaUnmounted(Uri pathUri);
        void onUsbDeviceAttached(UsbDevice usbDevice);
        void onUsbDeviceDetached(UsbDevice usbDevice);
    }

    /**
     * Set once in the constructor; may be null, in which case every event is dropped.
     */
    private IMediaStateReceiverListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            postMediaMounted(intent.getData());
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            postMediaUnmounted(intent.getData());
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // Whatever the extra holds, including null, is passed to the listener without a check.
            postUsbDeviceAttached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            postUsbDeviceDetached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        }
    }

    public MediaStateReceiver(IMediaStateReceiverListener listener) {
        this.listener = listener;
    }

    private void postMediaMounted(Uri pathUri) {
        // Only mount events are logged; the other three post methods just forward.
        Log.d("CopyInstaller", "postMediaMounted:" + pathUri.toString());
        if (listener != null) {
            listener.onMediaMounted(pathUri);
        }
    }

    private void postMediaUnmounted(Uri pathUri) {
        if (listener != null) {
            listener.onMediaUnmounted(pathUri);
        }
    }

    private void postUsbDeviceAttached(UsbDevice device) {
        if (listener != null) {
            listener.onUsbDeviceAttached(device);
        }
    }

    private void postUsbDeviceDetached(UsbDevice device) {
        if (listener != null) {
            listener.onUsbDeviceDetached(device);
        }
    }
}
