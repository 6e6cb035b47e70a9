/*
 * Bridges DAVM requests to a serial port, choosing the action by the header flag. Flag 0 powers
 * and reboots the VCI, resolves a device path and opens the port at 115200. Flag 2 stores a reply
 * timeout and acknowledges it. Flag 1 writes the body's byte array to the port and waits for the
 * first chunk queued by onReceive. Every reply sets the message's selected index and is posted
 * through the shared global buffer. Until a timeout has been set, an exchange returns at once with
 * no data.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.serialport.ISerialMessage;
import com.draronex.appcore.serialport.SerialPortUtils;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.LegacyVCIChannelParameterBuilder;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PtTpmsProcessor extends DiagnosisProcessor implements ISerialMessage {
    private static final String TAG = "PtTpms";
    /**
     * Read once in the constructor; when true, each sent frame is hex-dumped to the log.
     */
    boolean isPrint = false;
    private SerialPortUtils serialPort;

    /**
     * onReceive adds incoming chunks and receive polls them; the concurrent queue lets both sides
     * touch it without extra locking.
     */
    private ConcurrentLinkedQueue<byte[]> mQueue = new ConcurrentLinkedQueue<>();

    private boolean isReceive;
    /**
     * Reply wait time in milliseconds, as set by setTimeout; it stays 0 until flag 2 has been
     * handled.
     */
    private long lastTimeout;

    protected PtTpmsProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
        serialPort = SerialPortUtils.getInstance();
        isPrint = PrintLogUtils.getInstance().isPrint();
    }

    @Override
    protected void onEnter(int prevType) {
    }

    @Override
    protected void onExit(int nextType) {
    }

    @Override
    protected void onProcess(DAVMServiceClient davmClient, SharedMessage message, DAVMNotification davmNotification) {
        // 选择类型 0x0:打开串口 0x1:收发数据 0x2:超时时间
        int flag = message.getHeader().getFixedHeader().getFlag();
        // Any flag other than 0, 1 or 2 is ignored and no reply is posted.
        switch (flag) {
            case 0: //0x0:打开串口
                init(message);
                break;
            case 1: //0x1:收发数据
                receive(message);
                break;
            case 2: //0x2:超时时间
                setTimeout(message);
                break;
        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        // Each chunk is queued exactly as delivered; no framing or joining happens here.
        mQueue.add(bytes);
    }

    private void receive(SharedMessage message) {
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        byte[] bytes = finder.nextArray();

        // The queue is cleared before sending, so chunks left over from an earlier exchange cannot
        // be taken as this request's reply.
        mQueue.clear();
        serialPort.send(bytes);
        if (bytes != null && isPrint) logs(bytes, "serialPort:send->", bytes.length);

        byte[] result = null;
        long startTime = System.currentTimeMillis();
        // Busy-polls the queue for up to lastTimeout ms and takes only the first frame. Frames
        // that arrive later are dropped before the next frame is sent. If lastTimeout is still 0, the
        // queue is never polled and result stays null.
        while (System.currentTimeMillis() - startTime < lastTimeout) {
            result = mQueue.poll();
            if (result != null) {
                break;
            }
        }

        // A timeout is only logged; a reply is still posted to DAVM.
        if (result == null || result.length == 0) {
            Log.e("SerialPort", ">>>>>read data null,receive timeout," + System.currentTimeMillis());
        }

        // The received bytes, or null on timeout, are wrapped by convertCBinary as the reply body,
        // with index 65530 as in the setTimeout acknowledgement.
        message.setBody(ByteUtils.convertCBinary(result));
        message.getHeader().getFixedHeader().setSelectedIndex(65530);
        message.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

        getContext().postMessageToDAVMAutoReset();
    }

    /**
     * Powers the VCI, waits 100 ms, then reboots it. The reboot flag passed on is whether
     * isCharactersContains("RV") holds.
     */
    private void powerOnIntegratedVCI(boolean reboot) {
        Context context = ContextHolder.getContext();
        DeviceCompat.isVCIIntegrated(context);
        DeviceCompat.powerOnVCI(context);
        MiscUtils.sleep(100);
        DeviceCompat.rebootVCI(context, DeviceCompat.isCharactersContains("RV"));
    }

    /**
     * Logs the first length bytes as uppercase two-digit hex under tag str; for example, {0x0A,
     * -1} prints "0A FF ". length must not exceed bs.length.
     */
    private void logs(byte[] bs, String str, int length) {
        if (bs != null && bs.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", bs[i] & 0xff));
            }
            Log.d(str, sb.toString());
        }
    }

    private void init(SharedMessage message) {
        powerOnIntegratedVCI(true);

        // 通过应用层配置文件动态配置串口号
        String tty = getContext().getApplicationSettings().getModelProfile().getCustomSerialPort();
        // The path is resolved in order: model profile setting, then VCI channel parameters, then
        // the default "/dev/ttyS4".
        if (TextUtils.isEmpty(tty)) {// 从VCI通道参数文件中获取接口参数
            tty = LegacyVCIChannelParameterBuilder.getTtyParameter(ContextHolder.getContext());
        }
        if (TextUtils.isEmpty(tty)) {
            tty = "/dev/ttyS4";
        }
        // Keeps only the text before the last "|"; for example, "/dev/ttyS1|x" becomes
        // "/dev/ttyS1".
        if (tty.contains("|")) {
            tty = tty.substring(0, tty.lastIndexOf("|"));
        }
        Log.d(TAG, ">>>>>>>>>当前通讯的串口:" + tty);

        //初始化串口设备
        int index = 65530;
        // The reply index starts at 65530 and becomes 65532 only when open throws IOException, so
        // DAVM can tell the two outcomes apart.
        try {
            // Passing this registers the processor as the receiver, so incoming data reaches
            // onReceive and then the queue.
            serialPort.open(tty, 115200, 0, this);
        } catch (IOException e) {
            Log.e(TAG, ">>>>>>>>>打开串口失败:" + tty);
            index = 65532;
        }

        message.getHeader().getFixedHeader().setSelectedIndex(index);
        message.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        // 请将修改后的消息体发给DAVM
        getContext().postMessageToDAVMAutoReset();
    }

    private void setTimeout(SharedMessage message) {
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // The value returned by nextInt becomes the wait limit that receive applies.
        lastTimeout = finder.nextInt();

        byte[] bs = {0x00, 0x00};
        message.setBody(bs);
        message.getHeader().getFixedHeader().setSelectedIndex(65530);

        message.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();


        // Clamping happens after the acknowledgement is posted: any value from 10000 to 60000
        // becomes 60000. For example, 15000 becomes 60000, while 9000 and 90000 stay unchanged.
        if (lastTimeout >= 10000 && lastTimeout <= 60000) {
            lastTimeout = 60000;
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyDavmClient, SharedMessage message, DummyDAVMNotification dummyDavmNotification) {
        // The dummy path reuses the same flag dispatch with a null client and notification.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Returning false reports that this processor does not handle user input.
        return false;
    }


}
