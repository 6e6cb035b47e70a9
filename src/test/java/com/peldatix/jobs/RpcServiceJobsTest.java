/*
 * Binds an RPCSystemServiceClient to the app's RPC service and drives its fs and vci channels with
 * write, read and closeChannel, each addressed by service name, channel type and a parameter map.
 * Payloads go out Base64-encoded, and whatever the service pushes back arrives through
 * onServiceResult, decoded into received. bind has to run first: it launches the app, lets the
 * clock run and waits for the connection, and tearDown disconnects and stops the app. The last two
 * tests use UsbEndPointInputStream directly over a fake connection whose bulk transfers hand out
 * queued byte arrays.
 */
package com.peldatix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Base64;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;
import com.draronex.diagnostic.fwcom.usb.UsbEndPointInputStream;
import com.peldatix.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RPC service (draronex.service.action.RPC) of the started app, bound by a caller the way the
 * app's own clients bind it: fs:// reads and writes a file, vci:// a tty (the stand-in serial port
 * opens the device path as a file, so a file plays the device).
 */
@RunWith(RobolectricTestRunner.class)
public class RpcServiceJobsTest {
    /**
     * Decoded notification payloads, in arrival order; the copy-on-write list lets the test
     * iterate it while callbacks add to it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Set and cleared by the connection callbacks; bind polls it until the service is bound.
     */
    private boolean connected;
    /**
     * Created by bind; tearDown checks for null because it also runs when bind failed before
     * creating it.
     */
    private RPCSystemServiceClient client;

    @After
    public void tearDown() {
        if (client != null) {
            client.disconnect();
        }
        AppHarness.stopApp();
    }

    private AppHarness bind() throws Exception {
        AppHarness app = AppHarness.launch();
        // The service's notification queue is polled every 10 ms (Handler delays).
        app.clockRuns = true;
        client = new RPCSystemServiceClient(app.activity, new IServiceClientNotify() {
            @Override
            public void onServiceResult(ClientBaseImpl<?, ?> c, ServiceInvokeNotification notification) {
                String data = ((RPCSystemServiceNotification) notification).getBase64Data();
                // A notification without Base64 data is recorded as an empty string.
                received.add(data == null ? "" : new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
            }

            @Override
            public void onServiceConnected(ClientBaseImpl<?, ?> c) {
                connected = true;
            }

            @Override
            public void onServiceDisconnected(ClientBaseImpl<?, ?> c) {
                connected = false;
            }
        });
        client.setId(7);
        client.connect();
        // Every channel call needs a bound service, so bind does not return until the connection
        // callback has fired.
        assertTrue(app.runUntil(() -> connected, 10000));
        return app;
    }

    /**
     * Builds a one-entry parameter map, such as the path for fs or the dev for vci.
     */
    private static HashMap<String, String> param(String name, String value) {
        HashMap<String, String> param = new HashMap<>();
        param.put(name, value);
        return param;
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoded payload free of line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void fsWriteThenReadAFile() throws Exception {
        AppHarness app = bind();
        File file = new File(app.activity.getFilesDir(), "rpc.txt");
        Files.write(file.toPath(), "log:".getBytes(StandardCharsets.UTF_8));
        // The write appends rather than truncates: the file already holds "log:", so afterwards it
        // reads "log:hello".
        assertTrue(client.write("fs", "file", param("path", file.getPath()), base64("hello")));
        assertEquals("log:hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        HashMap<String, String> read = param("path", file.getPath());
        // Asks for up to 64 bytes; the nine-byte file comes back whole in one notification.
        read.put("size", "64");
        assertTrue(client.read("fs", "file", read));
        // read returns as soon as the request is accepted; the data arrives later through the
        // callback.
        assertTrue(app.runUntil(() -> received.contains("log:hello"), 10000));
        client.closeChannel("fs", "file");
    }

    @Test
    public void vciTtyWriteReachesTheDeviceAndItsBytesComeBack() throws Exception {
        AppHarness app = bind();
        File tty = new File(app.activity.getFilesDir(), "ttyVCI");
        // What the device has sent.
        Files.write(tty.toPath(), "ATZ OK".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> open = param("dev", tty.getPath());
        // The baud rate is passed alongside the device path when the tty is opened.
        open.put("rate", "115200");
        assertTrue(client.write("vci", "tty", open, base64("ATI")));
        // The bytes already in the file come back first as the device's output, then the "ATI"
        // just appended, so the joined payloads read "ATZ OKATI".
        assertTrue(app.runUntil(() -> String.join("", received).equals("ATZ OKATI"), 10000));
        assertEquals("ATZ OKATI", new String(Files.readAllBytes(tty.toPath()), StandardCharsets.UTF_8));
        // Once the channel is open, a read needs no parameters.
        assertTrue(client.read("vci", "tty", new HashMap<>()));
        client.closeChannel("vci", "tty");
    }

    @Test
    public void eachRequestOpensThePathOrDeviceItNames() throws Exception {
        AppHarness app = bind();
        File file = new File(app.activity.getFilesDir(), "rpc.txt");
        Files.write(file.toPath(), new byte[0]);
        // The write does not create a missing file; it fails instead.
        assertFalse(client.write("fs", "file", param("path", file.getPath() + ".missing"), base64("x")));
        assertTrue(client.write("fs", "file", param("path", file.getPath()), base64("found")));
        assertEquals("found", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        File first = new File(app.activity.getFilesDir(), "ttyA");
        File second = new File(app.activity.getFilesDir(), "ttyB");
        Files.write(first.toPath(), new byte[0]);
        Files.write(second.toPath(), new byte[0]);
        assertTrue(client.write("vci", "tty", param("dev", first.getPath()), base64("A")));
        client.closeChannel("vci", "tty");
        // After the close, a write naming another device opens that device, so each file holds
        // only its own byte.
        assertTrue(client.write("vci", "tty", param("dev", second.getPath()), base64("B")));
        assertEquals("A", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
        assertEquals("B", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
        client.closeChannel("vci", "tty");
    }

    @Test
    public void unknownServiceOrMissingDeviceIsRefused() throws Exception {
        AppHarness app = bind();
        // A service name other than fs or vci is refused outright.
        assertFalse(client.read("db", "file", param("path", "/nowhere")));
        // A device that is not there: the host can't open it, the call fails.
        assertFalse(client.write("vci", "tty", param("dev", new File(app.activity.getFilesDir(), "ttyNone").getPath()), base64("x")));
        assertFalse(client.write("fs", "file", param("path", new File(app.activity.getFilesDir(), "none").getPath()), base64("x")));
        // A Bluetooth device that is connected but not paired: the host takes the connected device
        // when the request names none, and can't open a channel to it.
        BluetoothDevice box = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:00:00:09");
        app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, box));
        // The connection-state broadcast is what makes BluetoothManager report this device as
        // connected.
        assertTrue(app.runUntil(() -> BluetoothManager.getInstance().getConnectedDevice() == box, 5000));
        // No device is named, so the connected but unpaired device is used, and opening the
        // channel fails.
        assertFalse(client.write("vci", "bt", new HashMap<>(), base64("x")));
    }

    // ------------------------------------------------------------------ the USB channel's stream

    /** A USB device whose bulk-in endpoint hands over the given transfers in turn, then nothing. */
    private static UsbDeviceConnection usbDeviceSending(byte[]... transfers) {
        // Transfers are handed out in the order given, one per bulkTransfer call.
        Queue<byte[]> pending = new ArrayDeque<>(Arrays.asList(transfers));
        // The null argument is unused, since only the overridden transfer methods are called.
        return new UsbDeviceConnection(null) {
            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                // The offset-less form delegates with offset 0, so both forms consume the same
                // queue.
                return bulkTransfer(endpoint, buffer, 0, length, timeout);
            }

            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
                byte[] next = pending.poll();
                if (next == null) {
                    // An empty queue returns -1, the same value a failed transfer returns.
                    return -1;
                }
                // A transfer longer than the requested length is cut to that length, and its
                // remaining bytes are lost.
                int size = Math.min(length, next.length);
                System.arraycopy(next, 0, buffer, offset, size);
                return size;
            }
        };
    }

    private static UsbEndpoint bulkIn() {
        // Address is the IN direction bit combined with endpoint number 1; bulk type, 64-byte
        // maximum packet, interval 0.
        return new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    @Test
    public void usbStreamFillsTheBufferFromTheOffsetAsked() throws Exception {
        UsbEndPointInputStream in = new UsbEndPointInputStream(usbDeviceSending(new byte[]{1, 2, 3}), bulkIn());
        byte[] buffer = {9, 9, 0, 0, 0};
        // Three bytes land at indexes 2 to 4, and the two leading 9s stay untouched.
        assertEquals(3, in.read(buffer, 2, 3));
        assertArrayEquals(new byte[]{9, 9, 1, 2, 3}, buffer);
    }

    @Test
    public void usbStreamSingleByteReadsGoOnAfterABulkRead() throws Exception {
        UsbEndPointInputStream in = new UsbEndPointInputStream(usbDeviceSending(
                new byte[]{10, 11, 12}, new byte[]{20, 21, 22, 23}, new byte[]{30}), bulkIn());
        // The single-byte read takes the whole first transfer, returns 10 and keeps 11 and 12 for
        // later.
        assertEquals(10, in.read());
        byte[] bulk = new byte[8];
        // The bulk read returns all four bytes of the second transfer, not the buffered 11 and 12.
        assertEquals(4, in.read(bulk, 0, bulk.length));
        // The two bytes the first transfer still holds, then the next transfer.
        assertEquals(2, in.available());
        assertEquals(11, in.read());
        assertEquals(12, in.read());
        // After the buffered bytes run out, the next single-byte read pulls the third transfer.
        assertEquals(30, in.read());
    }
}
