/*
 * Collects USB identifiers for several VCI device families, plus predicates that classify a
 * UsbDevice by vendor ID, product ID and device subclass; all three must match. KC501 and V8x
 * share vendor and product IDs, so only the subclass (0 or 2) tells them apart, and
 * UsbSerialDeviceEx.open sends KC501 straight to USB. findEndpointsV301 checks whether an
 * interface offers a bulk IN and bulk OUT endpoint pair. The class also holds Wi-Fi string keys,
 * bin-name prefixes and a write timeout.
 */
package com.draronex.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class VciConstant {
    public final static int ESP32_USB_VENDOR_ID = 0x303A;
    public final static int ESP32_USB_PRODUCT_ID = 0x4012;
    public final static int ESP32_USB_SUBCLASS = 0x2;

    public final static String ESP32_VCI_BIN_PREFIX = "ESP32-RNDIS-";
    public final static String ESP32_PAD_BIN_PREFIX = "ESP32S3-RNDIS-";

    public final static String ESP32_WIFI_DEF_PWD = "12345678";

    public final static String ESP32_KEY_WIFI_NAME = "WIFINAME";
    public final static String ESP32_KEY_WIFI_PWD = "WIFIPWD";

    public final static int ESP32_SYNC_WRITE_TIMEOUT = 20;//20ms

    //v8x
    public final static int V8X_USB_VENDOR_ID = 0x0483;
    public final static int V8X_USB_PRODUCT_ID = 0x5740;
    public final static int V8x_USB_SUBCLASS = 2;
    public final static int V8x_USB_SUBCLASS_KC501 = 0;

    //v301
    public final static int V301_USB_VENDOR_ID = 0x4844;
    public final static int V301_USB_PRODUCT_ID = 0x94;
    public final static int V301_USB_SUBCLASS = 0x2;

    /**
     * A null device returns false instead of throwing, and the other three predicates follow the
     * same rule.
     */
    public static boolean isV8xUsbDevice(UsbDevice usbDevice){
        if(usbDevice != null && usbDevice.getProductId() == V8X_USB_PRODUCT_ID &&
                usbDevice.getVendorId() == V8X_USB_VENDOR_ID &&
                usbDevice.getDeviceSubclass() == V8x_USB_SUBCLASS){
            return true;
        }

        return false;
    }

    public static boolean isKC501UsbDevice(UsbDevice usbDevice){
        if(usbDevice != null && usbDevice.getProductId() == V8X_USB_PRODUCT_ID &&
                usbDevice.getVendorId() == V8X_USB_VENDOR_ID &&
                usbDevice.getDeviceSubclass() == V8x_USB_SUBCLASS_KC501){
            return true;
        }

        return false;
    }

    public static boolean isEsp32UsbDevice(UsbDevice usbDevice){
        if(usbDevice != null && usbDevice.getVendorId() == ESP32_USB_VENDOR_ID &&
                usbDevice.getProductId() == ESP32_USB_PRODUCT_ID &&
                usbDevice.getDeviceSubclass() == ESP32_USB_SUBCLASS){
            return true;
        }

        return false;
    }

    public static boolean isV301UsbDevice(UsbDevice usbDevice){
        if(usbDevice != null && usbDevice.getProductId() == V301_USB_PRODUCT_ID &&
                usbDevice.getVendorId() == V301_USB_VENDOR_ID &&
                usbDevice.getDeviceSubclass() == V301_USB_SUBCLASS){
            return true;
        }

        return false;
    }

    private static byte head1 = (byte) 0xAA;
    private static byte head2 = (byte) 0x55;


    /**
     * Only endpoints at addresses 0x84 and 0x2 are considered. Bulk endpoints among them are
     * sorted by direction, and a later match overwrites an earlier one. The method returns true
     * only when both an IN and an OUT bulk endpoint were found. The endpoints themselves are
     * discarded, so this is a check, not a lookup. usbInterface must not be null.
     */
    public static boolean findEndpointsV301(UsbInterface usbInterface){
        UsbEndpoint usbBulkIn = null;
        UsbEndpoint usbBulkOut = null;

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if(endpoint.getAddress() != 0X84 && endpoint.getAddress() != 0X2){
                continue;
            }
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbBulkIn = endpoint;
                } else {
                    usbBulkOut = endpoint;
                }
            }
        }

        return (usbBulkIn != null && usbBulkOut != null);
    }
}
