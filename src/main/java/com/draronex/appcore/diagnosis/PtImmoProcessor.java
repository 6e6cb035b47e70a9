/*
 * Passes diagnostic shared messages from the DAVM side to a KC501-family USB device and answers
 * each one by writing a reply into the context's global buffer and posting it. onProcess first
 * checks the model profile and that a usable non-VCI device is present. It then picks a handler
 * from the header flag: device start-up, a write-then-read exchange, or a change to the read
 * deadline. Exchanges with KC501 and KC100 devices collect bytes in recvBuff, which
 * onKC501DataArrived also fills, and bufLock guards both. The bytes are scanned for 0x80-headed
 * packages, and the last complete package becomes the reply. init registers this object as the
 * device's data receiver when it starts the device, and that is what routes callback data into
 * recvBuff.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.DeviceType;
import com.draronex.legacycore.IKC501DataReceiver;
import com.draronex.legacycore.KC501DeviceEx;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PtImmoProcessor extends DiagnosisProcessor implements IKC501DataReceiver {
    private static final String TAG = "IMMOProcessor";
    /**
     * Count of valid bytes at the start of recvBuff. Both onKC501DataArrived and the read loop in
     * processCommunicate advance it, and it returns to 0 whenever a package is taken, the buffer
     * is discarded or a read times out; touch it only while holding bufLock.
     */
    private int writeIndex = 0;
    /**
     * Collects KC501 and KC100 replies; a package longer than these 2048 bytes can never be
     * complete, since the read loop empties the buffer once it fills.
     */
    private byte[] recvBuff = new byte[2048];
    private SharedMessage lastSharedMessage;

    /**
     * Read deadline for toyota and processCommunicate, replaced by setTimeout.
     */
    private long lastTimeout=2000;//单位毫秒

    /**
     * Guards recvBuff and writeIndex between the data callback and the read loop.
     */
    private Object bufLock = new Object();

    public PtImmoProcessor(ProcessorContext context, int selectType) {
        super(context, selectType);
    }

    /**
     * Acts only when the context has no device: it asks the provider to scan USB and, if one is
     * found, pauses one second before returning; an interrupt during the pause is printed and
     * ignored.
     */
    @Override
    protected void onEnter(int from) {
        if (getContext().getKc501Device() == null) {
            if(KC501DeviceEx.getKC501Provider(getContext().getContext()).detectUsbDevices(true))
            {
                Log.d(TAG,"detect a kc501 device manually.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the flag that interceptInput reports, so input stops being intercepted once this
     * processor is left.
     */
    @Override
    protected void onExit(int to) {
        interceptingInput = false;
    }

    @Override
    protected void onProcess(DAVMServiceClient serviceClient, SharedMessage sm, DAVMNotification config) {
        // When the model profile lacks support, the request is answered at once with index 65532
        // and nothing reaches the device.
        if(!getContext().getApplicationSettings().getModelProfile().getSupportImmoBox())
        {
            sm.getHeader().getFixedHeader().setSelectedIndex(65532);
            sm.writeBuffer(getContext().getGlobalBuffer());
            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().postMessageToDAVMAutoReset();

            return;
        }
        // A missing device or one reporting itself as a VCI cannot serve the request: onEnter
        // retries detection, the front end is asked to connect a device, and input is intercepted
        // until onUserInput sees key 1; no reply is posted on this path.
        if (getContext().getKc501Device() == null || getContext().getKc501Device().isDeviceVCI())
        {
            onEnter(21);
            Log.d(TAG,"notify user connecting kc501 is required...");

            interceptingInput = true;
            notifyDumyInfoMessageToFrontEnd(0, "R.text.ConnectKCXXX");
            lastSharedMessage = sm;

            return;
        }
        // Flag 0 starts the device, 1 performs one exchange, 2 sets the read deadline; any other
        // flag is dropped without a reply.
        switch (sm.getHeader().getFixedHeader().getFlag()) {
            case 0:
                init(serviceClient, sm);
                break;
            case 1:
                communicate(serviceClient, sm);
                break;
            case 2:
                setTimeout(serviceClient,sm);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient serviceClient, SharedMessage sm, DummyDAVMNotification config) {
        // No handler reads the service client or the notification, so null for both is enough.
        onProcess(null, sm, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        // Key 1 releases the context lock for index 65532, ends interception and consumes the
        // input; any other key is reported as not handled.
        if(input.getKey() == 1)
        {
            getContext().unlock(65532);
            interceptingInput = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean interceptInput(UserInput input) {
        return interceptingInput;
    }

    /**
     * Volatile so the value set in onProcess is seen by whichever thread calls interceptInput.
     */
    private volatile boolean interceptingInput = false;

    /**
     * 初始化USB。
     *
     * @param serviceClient 诊断客户端。
     * @param sm            共享消息。
     */
    private void init(DAVMServiceClient serviceClient, SharedMessage sm) {
        KC501DeviceEx kc501 = getContext().getKc501Device();
        // Starting the device and registering this object as its data receiver happen together,
        // and only when it is not running yet.
        if(!kc501.isRunning())
        {
            kc501.start();
            kc501.setDataReceiver(this);
        }
        // Success runs inikc and replies with index 65530; a VCI device or a failed USB
        // initialization replies with 65532.
        if (!kc501.isDeviceVCI() && kc501.initUSBDevice()) {
            kc501.inikc();
            sm.getHeader().getFixedHeader().setSelectedIndex(65530);
            sm.writeBuffer(getContext().getGlobalBuffer());
            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().postMessageToDAVMAutoReset();
        } else
        {
            sm.getHeader().getFixedHeader().setSelectedIndex(65532);
            sm.writeBuffer(getContext().getGlobalBuffer());
            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().postMessageToDAVMAutoReset();
        }

    }

    /**
     * 交换数据。
     *
     * @param serviceClient 诊断客户端。
     * @param sm            共享消息。
     */
    private void communicate(DAVMServiceClient serviceClient, SharedMessage sm) {
        KC501DeviceEx kc501 = getContext().getKc501Device();
        // A device that is not running counts as Unknown and is answered with index 65532 and a
        // two-byte zero body.
        DeviceType type = DeviceType.Unknown;
        if (kc501.isRunning()) {
            type = kc501.getDeviceType();
        }

        switch (type) {
            case TOYOTA:
                toyota(serviceClient, sm);
                break;
            case KC501:
            case KC100:
                processCommunicate(serviceClient,sm);
                break;
            default:
                sm.getHeader().getFixedHeader().setSelectedIndex(65532);
                sm.setBody(new byte[]{0, 0});
                sendSharedMessageToDAVM(sm);
                break;
        }
    }

    /**
     * Reads the new deadline from the body and acknowledges with a two-byte zero body; the reply
     * is posted before the value is adjusted, so the log shows the value as received.
     */
    private void setTimeout(DAVMServiceClient serviceClient, SharedMessage sm){
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sm.getBody(), sm.getBodyIndex());

        lastTimeout=finder.nextInt();
        sm.setBody(new byte[]{0, 0});
        sm.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        Log.d(TAG, "current timeout:"+lastTimeout);
        // Values from 10000 through 60000 ms become 60000: 15000 turns into 60000, while 5000 and
        // 70000 are kept.
        if(lastTimeout>=10000 && lastTimeout<=60000)
            lastTimeout=60000;

    }

    /**
     * Hex dump of the first len bytes; for example {0x80, 0x01} with len 2 logs "80 01 ". A null
     * or empty array logs nothing.
     */
    private static void logs(String tag, byte[] obj, int len) {
        if (obj == null || obj.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder(obj.length * 3);

        for (int i = 0; i < len; i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X ", obj[i] & 0xFF));
        }
        Log.d(tag, sb.toString());
    }

    /**
     * Same dump as the overload above, with the array and tag swapped in the parameter list.
     */
    private static void logs(byte[] obj, String tag, int len) {
        if (obj == null || obj.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder(obj.length * 3);

        for (int i = 0; i < len; i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X ", obj[i] & 0xFF));
        }
        Log.d(tag, sb.toString());
    }

    /**
     * Direct-read exchange: sends the array taken from the body, then polls the buffered reader
     * without pausing until it returns a non-empty array or lastTimeout elapses; recvBuff is not
     * used here.
     */
    private void toyota(DAVMServiceClient serviceClient, SharedMessage sm) {
        KC501DeviceEx kc501 = getContext().getKc501Device();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sm.getBody(), sm.getBodyIndex());

        byte[] sendData = finder.nextArray();
        if (sendData != null && sendData.length > 0) {
            logs(sendData, TAG + ":send", sendData.length);
            // A failed write is only logged; the read still runs.
            if (!kc501.write(sendData, 0, sendData.length)) {
                Log.d(TAG, "数据写入失败...");
            }
        }

        byte[] recvData = null;
        long startTimeout = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - startTimeout > lastTimeout) {
                Log.d(TAG, "read timeout.");
                break;
            }

            recvData = kc501.getUsbDataBufferedReader().read();
            if (recvData != null && recvData.length > 0)
                break;
        }
        logs(recvData, TAG + ":read", recvData != null ? recvData.length : 0);

        Log.d(TAG, "读取结束...");
        // Example: three received bytes d0 d1 d2 give the body 00 03 d0 d1 d2 with index 65530,
        // while a timeout gives index 65532 and body 00 00.
        if (recvData != null && recvData.length > 0) {
            sm.getHeader().getFixedHeader().setSelectedIndex(65530);
            // two-byte length prefix followed by the received data
            byte[] answerData = new byte[recvData.length + 2];
            for (int i = 2; i < answerData.length; i++) {
                answerData[i] = recvData[i - 2];
            }

            answerData[0] = (byte) ((recvData.length >> 8) & 0xFF);
            answerData[1] = (byte) (recvData.length & 0xFF);

            sm.setBody(answerData);
        } else {
            sm.getHeader().getFixedHeader().setSelectedIndex(65532);
            sm.setBody(new byte[]{0, 0});
        }

        sm.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
    }

    /**
     * Writes the request bytes, then reads into recvBuff until a complete package is parsed, the
     * deadline passes, or the device or its reader is gone.
     */
    private void processCommunicate(DAVMServiceClient serviceClient, SharedMessage sm) {
        KC501DeviceEx kc501 = getContext().getKc501Device();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sm.getBody(), sm.getBodyIndex());

        byte[] sendData = finder.nextArray();
        if (sendData != null && sendData.length > 0) {
            if (kc501 != null && !kc501.write(sendData, 0, sendData.length)) {
                Log.d(TAG, "数据写入失败...");
            }
        }

        KC501MessageFeature feature = null;
        byte[] packet = null;
        int readResult = 0;
        long startTimeout = System.currentTimeMillis();
        // The lock is taken per iteration, so each continue releases it and lets
        // onKC501DataArrived append bytes between reads.
        while (true) {
            synchronized (bufLock) {
            if (System.currentTimeMillis() - startTimeout > lastTimeout) {
                Log.d(TAG, "read timeout.");
                writeIndex = 0;
                break;
            }
            try {
                if (kc501 == null || kc501.getUsbDataBufferedReader() == null) {
                    readResult = 0;
                    Log.e(TAG,">>>>>>>>>>>>>>>>>>usb disconnect");
                    break;
                }
                // Reads only into the free tail of recvBuff.
                int readSize = kc501.getUsbDataBufferedReader().read(recvBuff, writeIndex, recvBuff.length - writeIndex);
                if (readSize <= 0)
                    continue;

                writeIndex += readSize;
                Log.d(TAG, "this.writeIndex=" + writeIndex);

                List<KC501MessageFeature> messageFeatures;
                // KC100 parsing matches reply headers against bytes of the request just sent, so
                // sendData is passed along.
                if (kc501.getDeviceType() == DeviceType.KC501)
                    messageFeatures = parseKC501Messages(recvBuff, 0, writeIndex);
                else
                   messageFeatures = parseKC100Messages(sendData,recvBuff, 0, writeIndex);

                // No 0x80 header at all means the buffered bytes are thrown away.
                if (messageFeatures == null || messageFeatures.size() <= 0) {
                    writeIndex = 0;
                    continue;
                }

                // Only the last feature counts; when several complete packages are buffered, the
                // earlier ones are dropped.
                KC501MessageFeature lastFeature = messageFeatures.get(messageFeatures.size() - 1);
                if (!lastFeature.isFull) {
                    Log.d(TAG, "continue receive,current size:" + (writeIndex - lastFeature.startIndex)
                            + ",packsize:" + lastFeature.packageSize + ".");
                    // An incomplete package that has filled the buffer is discarded so reading can
                    // go on.
                    if (writeIndex >= recvBuff.length) {
                        writeIndex = 0;
                    }
                    continue;
                }

                // a complete package stays the result even if the reads below fail
                readResult = 1;
                feature = lastFeature;
                // The package is copied out before writeIndex is cleared, because later data
                // overwrites recvBuff from index 0.
                packet = Arrays.copyOfRange(recvBuff, lastFeature.startIndex, lastFeature.startIndex + lastFeature.packageSize);

                if (kc501.getDeviceType() == DeviceType.KC501) {
                    byte first = recvBuff[lastFeature.startIndex + 1];
                    byte second = recvBuff[lastFeature.startIndex + 2];
                } else {
                    byte first = recvBuff[lastFeature.startIndex + 3];
                    byte second = recvBuff[lastFeature.startIndex + 4];
                }

                writeIndex = 0;
                break;
            } catch (Exception e) {
                // The exception is printed and the loop keeps polling until the deadline or a
                // result.
                e.printStackTrace();
            }
            }
        }

        // A result is converted with ByteUtils.convertCBinary over packageSize bytes and sent with
        // index 65530; otherwise index 65532 with body 00 00.
        if (readResult != 0) {
            sm.getHeader().getFixedHeader().setSelectedIndex(65530);
            sm.setBody(ByteUtils.convertCBinary(packet, 0, feature.packageSize));
        } else {
            sm.getHeader().getFixedHeader().setSelectedIndex(65532);
            sm.setBody(new byte[]{0, 0});
        }

        sm.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
    }

    /**
     * 接收数据。
     *
     * @param pData 接收到的数据。
     */
    @Override
    public void onKC501DataArrived(byte[] pData) {
        // Appends after the bytes already buffered; what does not fit is dropped and logged, so 20
        // bytes arriving at writeIndex 2040 keep 8 and drop 12.
        synchronized (bufLock) {
            int copySize = Math.min(pData.length, recvBuff.length - writeIndex);
            if (copySize < pData.length) {
                Log.d(TAG, "usb data exceeds buffer, dropped:" + (pData.length - copySize));
            }
            if (copySize > 0) {
                System.arraycopy(pData, 0, recvBuff, writeIndex, copySize);
                writeIndex += copySize;
            }

            Log.d(TAG, "new usb data size:" + pData.length + "," + "current size:" + writeIndex);
        }
    }

    /**
     * One package found in a scanned buffer: startIndex is the offset of its 0x80 byte,
     * packageSize its total length with header (-1 when the length is unread), isFull whether all
     * of it is present, and remainSize the bytes still missing (-1 when unknown).
     */
    class KC501MessageFeature {
        public int startIndex;
        public int packageSize;
        public boolean isFull;
        public int remainSize;
    }

    /**
     * Layout: 0x80, request bytes [2] and [1] echoed in that order, a big-endian length n, then n
     * data bytes and one trailing byte, 6 + n in total. A wrong echo skips two bytes. Example with
     * len 9: 80 A B 00 03 d d d c, A and B matching, is full at 0 with size 9.
     */
    private List<KC501MessageFeature> parseKC100Messages(byte[] lastSendBuff,byte[] buff, int offset, int len) {
        List<KC501MessageFeature> features = new ArrayList<KC501MessageFeature>();
        int index = 0;
        while (index < len) {
            int value = buff[index + offset] & 0xFF;
            if (value != 0x80) {
                index++;
                continue;
            }

            index++;
            // Fewer than two bytes after 0x80 leave the echo unreadable, so an incomplete feature
            // at the header ends the scan.
            if (len - index < 2) {
                KC501MessageFeature f = new KC501MessageFeature();
                f.isFull = false;
                f.packageSize = -1;
                f.startIndex = index + offset - 1;
                f.remainSize = -1;

                features.add(f);
                break;
            }


            value = buff[index + offset] & 0xFF;
            if (value != (lastSendBuff[2]  & 0xff))
            {
                index += 2;
                continue;
            }
            value = buff[index + offset+1] & 0xFF;
            if (value != (lastSendBuff[1]  & 0xff))
            {
                index += 2;
                continue;
            }
            index += 2;

            // Echo matched but the length is not complete; startIndex steps back three bytes to
            // the 0x80.
            if (len - index < 2) {
                KC501MessageFeature f = new KC501MessageFeature();
                f.isFull = false;
                f.packageSize = -1;
                f.startIndex = index + offset - 3;
                f.remainSize = -1;

                features.add(f);
                break;
            }

            value = (buff[index + offset] & 0xFF) << 8;
            value |= buff[index + offset + 1] & 0xFF;
            index += 2;

            int packageSize = value;
            int dataRemain = len - index;
            // The n data bytes plus the trailing byte must all be present for the package to be
            // full.
            if (dataRemain >= (packageSize+1)) {

                KC501MessageFeature f = new KC501MessageFeature();
                f.isFull = true;
                f.packageSize = packageSize + 5+ 1;
                f.startIndex = index + offset - 5;
                f.remainSize = 0;

                features.add(f);
                index += packageSize+1;
            } else {
                KC501MessageFeature f = new KC501MessageFeature();
                f.isFull = false;
                f.packageSize = packageSize + 5+ 1;
                f.startIndex = index + offset - 5;
                f.remainSize =(packageSize +1) - dataRemain;

                features.add(f);
                break;
            }
        }
        return features;
    }

    /**
     * Layout: 0x80 then a big-endian word whose low 12 bits give the total length, header
     * included; the top four bits are ignored, so 0x1006 also means 6. Example: 80 00 06 x y z is
     * full at 0 with size 6 and scanning resumes at 6. A length under 3 is skipped.
     */
    private List<KC501MessageFeature> parseKC501Messages(byte[] buff, int offset, int len) {
        List<KC501MessageFeature> features = new ArrayList<KC501MessageFeature>();
        int index = 0;
        while (index < len) {
            int value = (buff[index + offset] & 0xFF);
            index++;
            if (value != 0x80)
                continue;

            if (len - index < 2) {
                KC501MessageFeature f = new KC501MessageFeature();
                f.isFull = false;
                f.packageSize = -1;
                f.startIndex = index + offset - 1;
                f.remainSize = -1;

                features.add(f);
                break;
            }

            value = (buff[index + offset] & 0xFF) << 8;
            index++;
            value |= buff[index + offset] & 0xFF;
            index++;
            int packageSize = (value & 0x0FFF);
            if (packageSize < 3)
                continue;
            int dataRemain = len - index;
            // The three header bytes are already counted, so packageSize - 3 more complete it;
            // with packageSize 6 and only 2 bytes after the header, remainSize is 1.
            if (dataRemain >= packageSize - 3) {

                KC501MessageFeature f = new KC501MessageFeature();
                f.isFull = true;
                f.packageSize = packageSize;
                f.startIndex = index + offset - 3;
                f.remainSize = 0;

                features.add(f);
                index += packageSize - 3;
            } else {
                KC501MessageFeature f = new KC501MessageFeature();
                f.isFull = false;
                f.packageSize = packageSize;
                f.startIndex = index + offset - 3;
                f.remainSize = packageSize - (dataRemain + 3);

                features.add(f);
                break;
            }
        }
        return features;
    }
}
