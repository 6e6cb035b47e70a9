package com.peldatix.standin;

import android.content.Context;

import com.peldatix.vinscan.VinScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for libjnivin, the VIN reader behind com.peldatix.vinscan.VinScanner. A scan reads the
 * stand-in vehicle's VIN, the system property standin.vin ("" when unset), and reports it on its own
 * thread through VinScanner's onVinResultCallback: state 0 when it begins, state 1 with the VIN when
 * it ends, a second later. Stopping a scan that has not ended ends it with no VIN. Context, mask
 * and log path are not used.
 */
@Implements(value = VinScanner.class, isInAndroidSdk = false)
public class ShadowVinScanner {
    private static final AtomicBoolean scanning = new AtomicBoolean();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        scanning.set(false);
    }

    @Implementation
    protected static void nativeGetVin(String strLibsoPath) {
        scanning.set(true);
        new Thread(() -> {
            report(0, "");
            // Reading the VIN over the vehicle's bus takes a moment; a stop in that time ends the
            // scan with no VIN.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (scanning.compareAndSet(true, false)) {
                report(1, System.getProperty(ShadowMyExport.VIN, ""));
            }
        }, "standin-vinscan").start();
    }

    @Implementation
    protected static void nativeStopScan() {
        if (scanning.compareAndSet(true, false)) {
            report(1, "");
        }
    }

    private static void report(int state, String vin) {
        ReflectionHelpers.callStaticMethod(VinScanner.class, "onVinResultCallback",
                ClassParameter.from(int.class, state), ClassParameter.from(String.class, vin));
    }

    @Implementation
    protected static void nativeSetContext(Context context) {
    }

    @Implementation
    protected static void nativeSetVinScanMask(long vinMask) {
    }

    @Implementation
    protected static void nativeSetLogPath(String logPath) {
    }
}
