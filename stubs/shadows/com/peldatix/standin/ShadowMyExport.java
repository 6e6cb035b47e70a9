package com.peldatix.standin;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for libdraronex, the native diagnostic engine and vehicle interface (VCI) driver behind
 * com.ralmezo.platform.MyExport. It holds the engine's one shared message (read with saveToData,
 * written with restoreFromData and the share* accessors) and plays a made-up diagnostic program.
 * <p>
 * The program: loadDynamicLibrary(dir) reads dir/script.json and plays it on the calling thread
 * until it ends. Every page is laid into the shared message, announced through MyExport's own
 * performDiagUpdateInMainThread, and waits until the host calls shareUnlock (after restoreFromData
 * or shareSetSel/Index/Focus). The answer is the selected index of the shared message. The program
 * always starts with a PT_START page (the host answers with the start parameters; the fourth
 * string, the package title, heads the diagnostic path) and ends after a PT_END page has been
 * answered. closeDynamicLibrary stops it at once; the program thread then calls
 * onCloseDynamicLibraryComplete.
 * <p>
 * script.json is a JSON array of pages:
 * <pre>
 * [{"id": "top", "type": 1, "title": "Demo", "body": ["Engine", "ABS"],
 *   "next": {"0": "engine", "1": "abs", "65532": "end"}},
 *  {"id": "engine", "type": 9, "title": "Codes", "count": 1,
 *   "body": ["P0101", "Mass air flow", {"byte": 1}], "next": "top"},
 *  {"id": "end", "type": 14, "title": "End"}]
 * </pre>
 * - type: the PT_* value (SharedMessage); title, info: the two header strings.
 * - count, index, focus, sel, state, flag, mark, total: the header fields (default 0; count
 *   defaults to the number of body entries).
 * - body: entries written in order. A string is a zero-ended UTF-8 string; {"byte": n},
 *   {"short": n}, {"int": n}, {"long": n} are big-endian numbers; {"hex": "0a0b"} raw bytes;
 *   {"array": "0a0b"} bytes with a 2-byte length before them. "${vin}" in any string becomes the
 *   stand-in vehicle's VIN, "${answer}" what the host answered to the page before: the non-empty
 *   zero-ended strings of the answer's body, joined by "|" (an input's text, a file's name).
 * - next: where the answer leads. Absent: the following page. A page id: that page whatever the
 *   answer. An object: the page for the answer's decimal value, else the page under "*", else the
 *   same page again (so live data repeats until a key is pressed; 65529 is KEY_NONE, 65532 KEY_ESC).
 *   A missing page id, or running past the last page, ends with a plain PT_END page.
 * getDiagPath is the package title and then the titles of the pages on the way to the current one,
 * joined by "->" (going back to a page on the way cuts the way back to it).
 * <p>
 * The VCI: a plain stand-in device set by system properties, read at each call.
 * standin.vci.serial (no serial: no VCI answers), standin.vci.type (default 0x38),
 * standin.vci.version (firmware version, default 1), standin.vci.voltage (the vehicle voltage
 * reading; none: not readable), standin.vci.pins (comma list of pin voltage readings),
 * standin.vci.comm (comma list of the MyExport.COMM_TYPE_* links it answers on; default all),
 * standin.vin (the vehicle's VIN; ShadowVinScanner reads it too).
 * initBox downloads the firmware bins/vciXX.bin (XX the type in hex) through MyExport's own
 * callbacks when it is not yet recorded as downloaded for the serial number or a download path is
 * set; a download moves the device to the file's version.
 */
@Implements(value = MyExport.class, isInAndroidSdk = false)
public class ShadowMyExport {
    static final String VIN = "standin.vin";
    private static final String SERIAL = "standin.vci.serial";
    private static final String TYPE = "standin.vci.type";
    private static final String VERSION = "standin.vci.version";
    private static final String VOLTAGE = "standin.vci.voltage";
    private static final String PINS = "standin.vci.pins";
    private static final String COMMS = "standin.vci.comm";

    private static final Object LOCK = new Object();

    // The shared message.
    private static SharedMessage.Header head = new SharedMessage.Header();
    private static String title = "";
    private static String info = "";
    private static int button;
    private static final ByteBuf body = Unpooled.buffer();

    private static Run run;
    private static String diagPath = "";
    private static String answer = "";

    // The stand-in VCI.
    private static final Set<Integer> openComms = new HashSet<>();
    private static int comm = -1;
    private static boolean ignoreDownload;
    private static Short downloadedVersion;

    private static class Run {
        final JSONArray pages;
        final List<Integer> way = new ArrayList<>();
        String packageTitle = "";
        boolean locked;
        boolean closing;
        boolean abandoned;

        Run(JSONArray pages) {
            this.pages = pages;
        }

        int indexOf(String id) {
            for (int i = 0; i < pages.size(); i++) {
                if (id.equals(pages.getJSONObject(i).getString("id"))) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        // What MyExport's own static block sets, without loading the library.
        MyExport.TAG = "MyExport";
        MyExport.connectState = ConnectState.ERROR_NONE;
    }

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            if (run != null) {
                run.abandoned = true;
                run = null;
                LOCK.notifyAll();
            }
            head = new SharedMessage.Header();
            title = "";
            info = "";
            button = 0;
            body.clear();
            diagPath = "";
            answer = "";
            openComms.clear();
            comm = -1;
            ignoreDownload = false;
            downloadedVersion = null;
        }
    }

    // ---------------------------------------------------------------- the program

    @Implementation
    protected static boolean loadDynamicLibrary(String dynamicLibPath) {
        JSONArray pages;
        try {
            File script = new File(dynamicLibPath, "script.json");
            pages = JSON.parseArray(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (pages == null) {
            return false;
        }
        Run r = new Run(pages);
        synchronized (LOCK) {
            if (run != null) {
                run.abandoned = true;
                LOCK.notifyAll();
            }
            run = r;
            diagPath = "";
        }
        play(r);
        return true;
    }

    @Implementation
    protected static boolean loadDynamicLibraryX64(String dynamicLibPath) {
        return loadDynamicLibrary(dynamicLibPath);
    }

    @Implementation
    protected static void closeDynamicLibrary() {
        synchronized (LOCK) {
            if (run != null) {
                run.closing = true;
                LOCK.notifyAll();
            }
        }
    }

    @Implementation
    protected static void shareTerminate() {
        closeDynamicLibrary();
    }

    private static void play(Run r) {
        lay(SharedMessage.PT_START, "", "", new byte[0]);
        if (show(r)) {
            ByteUtils.Finder start = new ByteUtils.Finder().setSource(takeBody(), 0);
            for (int i = 0; i < 4; i++) {
                r.packageTitle = start.nextCString("UTF-8");
            }
            boolean ended = false;
            // Escaping the start page gives up at once.
            int at = shareGetSel() == SharedMessage.KEY_ESC ? -1 : 0;
            while (at >= 0 && at < r.pages.size()) {
                JSONObject page = r.pages.getJSONObject(at);
                walk(r, at);
                lay(page);
                if (!show(r)) {
                    break;
                }
                if (page.getIntValue("type") == SharedMessage.PT_END) {
                    ended = true;
                    break;
                }
                keepAnswer();
                at = next(r, at, page, shareGetSel());
            }
            if (!ended && (at < 0 || at >= r.pages.size())) {
                lay(SharedMessage.PT_END, "", "", new byte[0]);
                show(r);
            }
        }
        boolean closed;
        synchronized (LOCK) {
            if (run == r) {
                run = null;
            }
            closed = r.closing && !r.abandoned;
        }
        if (closed) {
            MyExport.onCloseDynamicLibraryComplete();
        }
    }

    /**
     * Announces the laid-out page and waits for the answer; false when the program must stop.
     */
    private static boolean show(Run r) {
        synchronized (LOCK) {
            if (r.closing || r.abandoned) {
                return false;
            }
            r.locked = true;
        }
        ReflectionHelpers.callStaticMethod(MyExport.class, "performDiagUpdateInMainThread");
        synchronized (LOCK) {
            while (r.locked && !r.closing && !r.abandoned) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    r.abandoned = true;
                }
            }
            return !r.closing && !r.abandoned;
        }
    }

    private static int next(Run r, int at, JSONObject page, int answer) {
        Object next = page.get("next");
        if (next == null) {
            return at + 1;
        }
        String id;
        if (next instanceof JSONObject) {
            JSONObject byAnswer = (JSONObject) next;
            id = byAnswer.getString(String.valueOf(answer));
            if (id == null) {
                id = byAnswer.getString("*");
            }
            if (id == null) {
                return at;
            }
        } else {
            id = next.toString();
        }
        return r.indexOf(id);
    }

    private static void walk(Run r, int at) {
        synchronized (LOCK) {
            int i = r.way.indexOf(at);
            if (i >= 0) {
                r.way.subList(i + 1, r.way.size()).clear();
            } else {
                r.way.add(at);
            }
            StringBuilder path = new StringBuilder(r.packageTitle);
            for (int p : r.way) {
                String t = r.pages.getJSONObject(p).getString("title");
                if (!TextUtils.isEmpty(t)) {
                    path.append("->").append(withVin(t));
                }
            }
            diagPath = path.toString();
        }
    }

    private static void lay(JSONObject page) {
        JSONArray items = page.getJSONArray("body");
        ByteBuf out = Unpooled.buffer();
        if (items != null) {
            for (Object item : items) {
                write(out, item);
            }
        }
        lay(page.getIntValue("type"), page.getString("title"), page.getString("info"), ByteBufUtil.getBytes(out));
        synchronized (LOCK) {
            head.setItemCount(page.containsKey("count") ? page.getIntValue("count") : items == null ? 0 : items.size());
            head.setItemIndex(page.getIntValue("index"));
            head.setFocusIndex(page.getIntValue("focus"));
            head.setSelectedIndex(page.getIntValue("sel"));
            head.setState(page.getIntValue("state"));
            head.setFlag(page.getIntValue("flag"));
            head.setMark(page.getIntValue("mark"));
            head.setTotal(page.getLongValue("total"));
            button = head.getMark();
        }
    }

    private static void lay(int type, String pageTitle, String pageInfo, byte[] pageBody) {
        synchronized (LOCK) {
            head = new SharedMessage.Header();
            head.setType(type);
            button = 0;
            title = withVin(pageTitle);
            info = withVin(pageInfo);
            body.clear().writeBytes(pageBody);
        }
    }

    private static void write(ByteBuf out, Object item) {
        if (!(item instanceof JSONObject)) {
            out.writeBytes(withVin(String.valueOf(item)).getBytes(StandardCharsets.UTF_8)).writeByte(0);
            return;
        }
        JSONObject o = (JSONObject) item;
        if (o.containsKey("byte")) {
            out.writeByte(o.getIntValue("byte"));
        } else if (o.containsKey("short")) {
            out.writeShort(o.getIntValue("short"));
        } else if (o.containsKey("int")) {
            out.writeInt((int) o.getLongValue("int"));
        } else if (o.containsKey("long")) {
            out.writeLong(o.getLongValue("long"));
        } else if (o.containsKey("hex")) {
            out.writeBytes(ByteBufUtil.decodeHexDump(o.getString("hex")));
        } else if (o.containsKey("array")) {
            out.writeBytes(ByteUtils.convertCBinary(ByteBufUtil.decodeHexDump(o.getString("array"))));
        }
    }

    private static String withVin(String text) {
        return text == null ? "" : text.replace("${vin}", setting(VIN)).replace("${answer}", answer);
    }

    /** Keeps the non-empty zero-ended strings of the answer's body, joined by "|". */
    private static void keepAnswer() {
        StringBuilder text = new StringBuilder();
        for (String part : new String(takeBody(), StandardCharsets.UTF_8).split("\0")) {
            if (!part.isEmpty()) {
                text.append(text.length() > 0 ? "|" : "").append(part);
            }
        }
        synchronized (LOCK) {
            answer = text.toString();
        }
    }

    private static byte[] takeBody() {
        synchronized (LOCK) {
            return ByteBufUtil.getBytes(body, 0, body.writerIndex());
        }
    }

    @Implementation
    protected static String getDiagPath(String mainFirmwareName) {
        synchronized (LOCK) {
            return diagPath;
        }
    }

    // ---------------------------------------------------------------- the shared message

    @Implementation
    protected static byte[] shareSaveToData() {
        SharedMessage.MessageHeader header = new SharedMessage.MessageHeader();
        SharedMessage message = new SharedMessage();
        synchronized (LOCK) {
            header.setFixedHeader(head);
            header.setTitle(title);
            header.setInfo(info);
            message.setHeader(header);
            message.setBody(ByteBufUtil.getBytes(body, 0, body.writerIndex()));
            ByteBuf out = Unpooled.buffer();
            message.writeBuffer(out);
            return ByteBufUtil.getBytes(out);
        }
    }

    @Implementation
    protected static void shareRestoreFromData(byte[] buffer) {
        if (buffer == null || buffer.length < SharedMessage.Header.LENGTH) {
            return;
        }
        synchronized (LOCK) {
            // A 16-byte buffer carries the fixed header only; the rest stays as it was.
            head = SharedMessage.Header.parse(buffer, 0, SharedMessage.Header.LENGTH);
            button = head.getMark();
            if (buffer.length >= SharedMessage.MessageHeader.LENGTH) {
                SharedMessage message = SharedMessage.parse(buffer, 0, buffer.length);
                title = message.getHeader().getTitle();
                info = message.getHeader().getInfo();
                body.clear().writeBytes(buffer, message.getBodyIndex(), buffer.length - message.getBodyIndex());
            }
            body.readerIndex(0);
        }
    }

    @Implementation
    protected static void shareUnlock() {
        synchronized (LOCK) {
            if (run != null) {
                run.locked = false;
            }
            LOCK.notifyAll();
        }
    }

    @Implementation
    protected static void shareLock() {
        synchronized (LOCK) {
            if (run != null) {
                run.locked = true;
            }
        }
    }

    @Implementation
    protected static boolean shareIsLocked() {
        synchronized (LOCK) {
            return run != null && run.locked;
        }
    }

    @Implementation
    protected static int shareShow() {
        Run r;
        synchronized (LOCK) {
            r = run;
        }
        return r != null && show(r) ? shareGetSel() : 0;
    }

    @Implementation
    protected static void shareResetPtr() {
        synchronized (LOCK) {
            body.readerIndex(0);
        }
    }

    @Implementation
    protected static String shareGetTitle() {
        synchronized (LOCK) {
            return title;
        }
    }

    @Implementation
    protected static void shareSetTitle(String value) {
        synchronized (LOCK) {
            title = value;
        }
    }

    @Implementation
    protected static String shareGetInfo() {
        synchronized (LOCK) {
            return info;
        }
    }

    @Implementation
    protected static void shareSetInfo(String value) {
        synchronized (LOCK) {
            info = value;
        }
    }

    @Implementation
    protected static char shareGetType() {
        synchronized (LOCK) {
            return (char) head.getType();
        }
    }

    @Implementation
    protected static char shareGetState() {
        synchronized (LOCK) {
            return (char) head.getState();
        }
    }

    @Implementation
    protected static void shareSetState(char state) {
        synchronized (LOCK) {
            head.setState(state);
        }
    }

    @Implementation
    protected static char shareGetFlag() {
        synchronized (LOCK) {
            return (char) head.getFlag();
        }
    }

    @Implementation
    protected static void shareSetFlag(char flag) {
        synchronized (LOCK) {
            head.setFlag(flag);
        }
    }

    @Implementation
    protected static char shareGetMark() {
        synchronized (LOCK) {
            return (char) head.getMark();
        }
    }

    @Implementation
    protected static void shareSetMark(char mark) {
        synchronized (LOCK) {
            head.setMark(mark);
        }
    }

    @Implementation
    protected static char shareGetButton() {
        synchronized (LOCK) {
            return (char) button;
        }
    }

    @Implementation
    protected static void shareSetButton(char value) {
        synchronized (LOCK) {
            button = value;
        }
    }

    @Implementation
    protected static int shareGetFocus() {
        synchronized (LOCK) {
            return head.getFocusIndex();
        }
    }

    @Implementation
    protected static void shareSetFocus(int focus) {
        synchronized (LOCK) {
            head.setFocusIndex(focus);
        }
    }

    @Implementation
    protected static int shareGetIndex() {
        synchronized (LOCK) {
            return head.getItemIndex();
        }
    }

    @Implementation
    protected static void shareSetIndex(int index) {
        synchronized (LOCK) {
            head.setItemIndex(index);
        }
    }

    @Implementation
    protected static int shareGetSel() {
        synchronized (LOCK) {
            return head.getSelectedIndex();
        }
    }

    @Implementation
    protected static void shareSetSel(int sel) {
        synchronized (LOCK) {
            head.setSelectedIndex(sel);
        }
    }

    @Implementation
    protected static int shareGetCount() {
        synchronized (LOCK) {
            return head.getItemCount();
        }
    }

    @Implementation
    protected static void shareSetCount(int count) {
        synchronized (LOCK) {
            head.setItemCount(count);
        }
    }

    @Implementation
    protected static void shareIncCount() {
        synchronized (LOCK) {
            head.setItemCount(head.getItemCount() + 1);
        }
    }

    @Implementation
    protected static long shareGetTotal() {
        synchronized (LOCK) {
            return head.getTotal();
        }
    }

    @Implementation
    protected static void shareSetTotal(long total) {
        synchronized (LOCK) {
            head.setTotal(total);
        }
    }

    // Body items, read from the read pointer (shareResetPtr) and added at the end.

    @Implementation
    protected static char shareGetChar() {
        synchronized (LOCK) {
            return body.readableBytes() < 1 ? 0 : (char) body.readUnsignedByte();
        }
    }

    @Implementation
    protected static void shareAddChar(char value) {
        synchronized (LOCK) {
            body.writeByte(value);
        }
    }

    @Implementation
    protected static int shareGetWord() {
        synchronized (LOCK) {
            return body.readableBytes() < 2 ? 0 : body.readUnsignedShort();
        }
    }

    @Implementation
    protected static void shareAddWord(int value) {
        synchronized (LOCK) {
            body.writeShort(value);
        }
    }

    @Implementation
    protected static long shareGetDWord() {
        synchronized (LOCK) {
            return body.readableBytes() < 4 ? 0 : body.readUnsignedInt();
        }
    }

    @Implementation
    protected static void shareAddDWord(long value) {
        synchronized (LOCK) {
            body.writeInt((int) value);
        }
    }

    @Implementation
    protected static float shareGetFloat() {
        synchronized (LOCK) {
            return body.readableBytes() < 4 ? 0 : body.readFloat();
        }
    }

    @Implementation
    protected static void shareAddFloat(float value) {
        synchronized (LOCK) {
            body.writeFloat(value);
        }
    }

    @Implementation
    protected static String shareGetString() {
        synchronized (LOCK) {
            int length = body.bytesBefore((byte) 0);
            if (length < 0) {
                return "";
            }
            String text = body.toString(body.readerIndex(), length, StandardCharsets.UTF_8);
            body.skipBytes(length + 1);
            return text;
        }
    }

    @Implementation
    protected static byte[] shareGetBinary() {
        synchronized (LOCK) {
            if (body.readableBytes() < 2) {
                return new byte[0];
            }
            int length = Math.min(body.readUnsignedShort(), body.readableBytes());
            byte[] value = new byte[length];
            body.readBytes(value);
            return value;
        }
    }

    @Implementation
    protected static void shareAddBinary(byte[] value) {
        synchronized (LOCK) {
            body.writeBytes(ByteUtils.convertCBinary(value));
        }
    }

    // ---------------------------------------------------------------- the stand-in VCI

    private static String setting(String name) {
        String value = System.getProperty(name);
        return value == null ? "" : value.trim();
    }

    private static int number(String name, int otherwise) {
        String value = setting(name);
        return value.isEmpty() ? otherwise : Integer.decode(value);
    }

    private static int vciType() {
        return number(TYPE, 0x38) & 0xFF;
    }

    /**
     * True while the selected link is open to a device that has a serial number.
     */
    private static boolean linked() {
        synchronized (LOCK) {
            return !setting(SERIAL).isEmpty() && openComms.contains(comm);
        }
    }

    @Implementation
    protected static boolean initComm(int commType, String path) {
        if (setting(SERIAL).isEmpty()) {
            return false;
        }
        String comms = setting(COMMS);
        if (!comms.isEmpty() && !("," + comms.replace(" ", "") + ",").contains("," + commType + ",")) {
            return false;
        }
        synchronized (LOCK) {
            openComms.add(commType);
            comm = commType;
        }
        return true;
    }

    @Implementation
    protected static void setComm(int value) {
        synchronized (LOCK) {
            comm = value;
        }
    }

    @Implementation
    protected static void closeComm(int commType) {
        synchronized (LOCK) {
            openComms.remove(commType);
        }
    }

    @Implementation
    protected static void ignoreDownloadVci(boolean ignore) {
        synchronized (LOCK) {
            ignoreDownload = ignore;
        }
    }

    @Implementation
    protected static HashMap<String, String> initBox() {
        HashMap<String, String> box = new HashMap<>();
        if (!linked()) {
            return box;
        }
        String serial = setting(SERIAL);
        if (!ignoreDownload) {
            // getDownloadFirmwareState reads vci.txt, the per-serial record and the download path.
            boolean downloaded = ReflectionHelpers.callStaticMethod(MyExport.class, "getDownloadFirmwareState",
                    ClassParameter.from(String.class, serial));
            boolean ignoreFirmware = ReflectionHelpers.getStaticField(MyExport.class, "ignoreFirmware");
            boolean forced = !TextUtils.isEmpty(MyExport.getDownloadVciPath());
            if (!ignoreFirmware && (forced || !downloaded)) {
                downloadFirmware(serial);
            }
        }
        box.put(serial, String.valueOf(vciType()));
        return box;
    }

    private static void downloadFirmware(String serial) {
        int type = vciType();
        String bin = String.format(Locale.ENGLISH, "vci%02x.bin", type);
        ReflectionHelpers.callStaticMethod(MyExport.class, "copyDataFile", ClassParameter.from(String.class, bin));
        if (MyExport.connectState != ConnectState.ERROR_NONE) {
            return;
        }
        ReflectionHelpers.callStaticMethod(MyExport.class, "getStartAddressByVciType", ClassParameter.from(int.class, type));
        if (MyExport.connectState != ConnectState.ERROR_NONE) {
            return;
        }
        send(MyExport.getVciFileVersion(bin), "performDownloadFirmwareUpdateInMainThread");
        MyExport.setDownloadFirmwareState(serial, true);
    }

    /**
     * Reports the progress of a download through the given MyExport callback; a non-zero version
     * becomes the device's firmware version.
     */
    private static void send(short version, String progressCallback) {
        for (int percent = 0; percent <= 100; percent += 25) {
            ReflectionHelpers.callStaticMethod(MyExport.class, progressCallback, ClassParameter.from(int.class, percent));
        }
        if (version != 0) {
            synchronized (LOCK) {
                downloadedVersion = version;
            }
        }
    }

    @Implementation
    protected static boolean shareForceDownloadVci(byte type, String path) {
        if (!linked() || TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }
        send(MyExportEnvironment.getVciFirmwareVersionForPath(new File(path).getName(), path),
                "performDownloadFirmwareUpdateInMainThread");
        return true;
    }

    @Implementation
    protected static boolean initZoo(String s) {
        if (!linked() || !(new File(s, "zoo.bin").exists() || new File(s, "zoo_sw.bin").exists())) {
            return false;
        }
        send((short) 0, "performDownloadZooUpdateInMainThread");
        return true;
    }

    @Implementation
    protected static byte shareGetVciType() {
        return linked() ? (byte) vciType() : 0;
    }

    @Implementation
    protected static short shareGetVciVersion() {
        if (!linked()) {
            return 0;
        }
        synchronized (LOCK) {
            return downloadedVersion != null ? downloadedVersion : (short) number(VERSION, 1);
        }
    }

    @Implementation
    protected static int shareGetVciMaxSpeed() {
        return 0;
    }

    @Implementation
    protected static boolean shareSwitchVciSpeed(int speed) {
        return linked();
    }

    @Implementation
    protected static boolean shareSwtichCommSpeed(int speed) {
        return linked();
    }

    @Implementation
    protected static boolean shareOpenSmartEnter() {
        return linked();
    }

    @Implementation
    protected static boolean shareCloseSmartEnter() {
        return linked();
    }

    @Implementation
    protected static boolean shareSmartEnterOnce() {
        return linked();
    }

    /**
     * The reading in the low 16 bits, bit 16 set when there is one.
     */
    @Implementation
    protected static int shareReadVehicleVoltage() {
        if (!linked() || setting(VOLTAGE).isEmpty()) {
            return 0;
        }
        return 0x10000 | (number(VOLTAGE, 0) & 0xFFFF);
    }

    @Implementation
    protected static short[] shareReadPinVoltage() {
        String pins = setting(PINS);
        if (!linked() || pins.isEmpty()) {
            return null;
        }
        String[] parts = pins.split(",");
        short[] values = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = (short) (int) Integer.decode(parts[i].trim());
        }
        return values;
    }

    // ---------------------------------------------------------------- not relied on by callers

    @Implementation
    protected static void shareInit(char appId) {
    }

    @Implementation
    protected static void shareSetAppName(String appName) {
    }

    @Implementation
    protected static void setConsole(String message) {
    }

    @Implementation
    protected static void setContext(Context context, AssetManager am) {
    }

    @Implementation
    protected static void afterDiagUpdate() {
    }

    @Implementation
    protected static void shareAfterDiagUpdate() {
    }

    /** The low-link data log: the engine writes its link traffic to the file named; the stand-in writes a header line. */
    @Implementation
    protected static void startLog(String type) {
        try {
            Files.write(new File(type).toPath(), ("stand-in engine link log " + diagPath + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("stand-in engine: no log at " + type + ": " + e);
        }
    }

    @Implementation
    protected static void endLog() {
    }

    @Implementation
    protected static String getLogPath() {
        return "";
    }

    @Implementation
    protected static void parseCheckAutoErrCode() {
    }

    @Implementation
    protected static void parseCheckAutoTroubleCode() {
    }

    @Implementation
    protected static void clearCheckAutoResult() {
    }

    @Implementation
    protected static String getCheckAutoResult() {
        return "";
    }

    @Implementation
    protected static void feedbackScanResult(String sn, String model, String ver, String vin, long vciType, String loginfo, String outPath) {
    }

    @Implementation
    protected static void SaveDynamicCallHandle(byte[] value) {
    }

    @Implementation
    protected static void DeleteDynamicCallHandle(byte[] value) {
    }
}
