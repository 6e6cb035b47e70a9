/*
 * Models the message exchanged with the native layer: a 276-byte MessageHeader followed by a body.
 * That header is a 16-byte fixed Header, two zero-terminated 128-byte text slots and a 4-byte
 * size. parse reads the header and keeps the input buffer as the body, with bodyIndex marking
 * where the body starts. The header size is recomputed whenever the body or bodyIndex changes.
 * readNativeMessage and writeNativeMessage move whole messages in and out of MyExport, and the
 * writeBuffer methods produce the same layout that parse reads.
 */
package com.draronex.legacycore;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.Serializable;

public class SharedMessage implements Serializable {
    public static final int MAX_BUFFER_SIZE = 32 * 1024;
    public static final int IDOK = 1;
    public static final int IDCANCEL = 2;
    public static final int IDABORT = 3;
    public static final int IDRETRY = 4;
    public static final int IDIGNORE = 5;
    public static final int IDYES = 6;
    public static final int IDNO = 7;
    public static final int IDNEXT = 10;
    public static final int IDBACK = 11;
    public static final int IDEXIT = 12;

    public static final int MB_OK = 0;
    public static final int MB_OKCANCEL = 1;
    public static final int MB_ABORTRETRYIGNORE = 2;
    public static final int MB_YESNOCANCEL = 3;
    public static final int MB_YESNO = 4;
    public static final int MB_RETRYCANCEL = 5;
    public static final int MB_NEXTCANCEL = 6;
    public static final int MB_BACKNEXTCANCEL = 7;
    public static final int MB_BACKNEXTEXIT = 8;
    public static final int MB_RETRYEXIT = 9;
    public static final int MB_NEXTEXIT = 10;
    public static final int MB_NONE = 0x0f;
    public static final int MB_PRESCAN = 0x10;

    public static final int KEY_DEFAULT = 0x0000;
    public static final int KEY_VERSION = 0x0001;
    public static final int KEY_USER_BTN1 = 0xffe0;
    public static final int KEY_USER_BTN2 = 0xffe1;
    public static final int KEY_NEW_REPORT = 0xffe2;
    public static final int KEY_READDTC = 0xfff2;
    public static final int KEY_CDS_SELECT = 0xffed;
    public static final int KEY_HIDDENFUNC_BYTE = 0xffee;
    public static final int KEY_HIDDENFUNC_BIT = 0xffef;
    public static final int KEY_SHORTTEST = 0xfff4;
    public static final int KEY_DIAGNOSTIC = 0xfff3;
    public static final int KEY_ERASEDTC = 0xfff1;
    public static final int KEY_BMW_PLAN = 0xfff2;
    public static final int KEY_FREEZEFRAME = 0xfff5;
    public static final int KEY_QUICKERASE = 0xfff6;
    public static final int KEY_DISPLAYDTC = 0xfff7;
    public static final int KEY_HELP = 0xfff8;
    public static final int KEY_NONE = 0xfff9;
    public static final int KEY_OK = 0xfffa;
    public static final int KEY_UP = 0xfffb;
    public static final int KEY_DOWN = 0xfffe;
    public static final int KEY_LEFT = 0xfffd & 0xffff;
    public static final int KEY_RIGHT = 0xffff & 0xffff;
    public static final int KEY_ESC = 0xfffc;

    public static final int CTRL_NETWORK = 0x0000;
    public static final int CTRL_LOGGING = 0x0001;
    public static final int CTRL_SHOW_SELECT = 0x0080;

    public static final int FUNC_PT_ZOO_64K = 0xffff;

    public static final int PT_START = 0;
    public static final int PT_MENU = 1; /*菜单*/
    public static final int PT_GRID = 2; /*自定义视图列表*/

    public static final int PT_SCAN = 3; /*摄像头扫描*/
    public static final int PT_MSG = 4; /*消息对话框*/
    public static final int PT_INPUT = 5; /*单输入框*/
    public static final int PT_MULTIINPUT = 6; /*多输入框*/
    public static final int PT_FILE = 7; /*文件类型*/
    public static final int PT_VER = 8; /*版本说明*/

    public static final int PT_DTC = 9; /*故障码类型*/
    public static final int PT_CDS = 10; /*数据类型*/
    public static final int PT_ACT = 11; /*动作测试*/
    public static final int PT_SPEC = 12; /*特殊功能*/

    public static final int PT_LIST = 13; /*列表视图类*/
    public static final int PT_END = 14; /*结束对话*/

    public static final int PT_PLAY = 15; /*录像*/
    public static final int PT_PRINT = 16; /*打印*/
    public static final int PT_ZOO = 17; /*数据流类型*/

    public static final int PT_HEX = 18; /*16进制二进制码视图列表*/
    public static final int PT_PROG = 19; /*刷写专用*/

    public static final int PT_VEHICLE = 20; /*选车选年款*/
    public static final int PT_IMMO = 21; /*防盗匹配*/
    public static final int PT_HIDDEN = 22; /*特殊功能*/
    public static final int PT_PDF = 23; /*PDF看图*/
    public static final int PT_GRAPH = 24; /*趋势图*/

    public static final int PT_CTRL = 25; /*控制类*/
    public static final int PT_PIC = 26; /*单图片显示*/
    public static final int PT_INFO = 27; /*子系统信息*/

    public static final int PT_PIN = 28; /*密码框*/
    public static final int PT_TPMS = 29; /*TPMS选车*/
    public static final int PT_TIPS = 30;
    public static final int PT_SINPUT = 31; /*单输入框*/
    public static final int PT_SHELF = 32; /*选择货架*/

    public static final int PT_FORM = 33; /*报表*/
    public static final int PT_SMART = 34; /*SMART*/
    public static final int PT_TLIST = 35; /*TLIST*/
    public static final int PT_VTVALUE = 36; /*VTVALUE*/
    public static final int PT_TOPO = 37; /*TOPO*/
    public static final int PT_IDM = 40; /*IDM*/
    public static final int PT_OPERATING_RECORD = 41; /*OPERATING_RECORD*/
    public static final int PT_FORM_NEW = 42;
    public static final int PT_TPMS_NEW = 43; /*TPMS*/
    public static final int PT_MENU_TSL = 44; /*TSL*/


    public static final int PT_SCAN_BARCODE = 100; /*条形码扫描*/
    public static final int PT_DTC_CDS_ALL = 101; /*读取全车故障码*/
    public static final int PT_CDS_SELECT = 102; /*选择数据流*/

    public static final int PT_REPORT = 106; /*VECI报告*/
    public static final int PT_AUTOSCAN_REPORT = 110;
    public static final int PT_VIN_VEHICLE_YEAR = 111;
    public static final int PT_OPERATINGRECORD_NUW = 109;
    public static final int PT_PLANNED_INSPECTION = 47; /*PLANNED SPECIAL FUNCTION*/
    public static final int PT_PLANNED_DETECTION_MENU = 48; /*PLANNED ICENSE DETECTION MENU*/
    private MessageHeader header;
    /**
     * May hold the whole received buffer, header bytes included, rather than just the body; only
     * bytes from bodyIndex onward count as body.
     */
    private byte[] body;
    private int bodyIndex; /*The body buffer has nothing valid before this index.*/

    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Resets bodyIndex to 0, so a new array counts as body from its first byte.
     */
    public void setBody(byte[] body) {
        this.body = body;
        bodyIndex = 0;
        fixedHeadSize();
    }

    /*重新计算SIZE*/
    public void fixedHeadSize() {
        if (null == header) {
            return;
        }
        long msgBodySize = null == body ? 0 : (long) (body.length - bodyIndex);
        header.setSize(msgBodySize + MessageHeader.LENGTH);
    }

    public int getBodyIndex() {
        return bodyIndex;
    }

    /**
     * The index must lie between 0 and body.length. A larger index makes the computed body size
     * negative.
     */
    public void setBodyIndex(int bodyIndex) {
        this.bodyIndex = bodyIndex;
        fixedHeadSize();
    }


    /**
     * Requires a header. The size ends at 276, first from header.clear and again from
     * setBody(null).
     */
    public void clear() {
        header.clear();
        setBody(null);
    }

    @Override
    public String toString() {
        // fastjson serialises through the getters, so the output includes the body array and the
        // nested headers.
        return JSON.toJSONString(this);
    }

    /*解析通讯包*/
    public static SharedMessage parse(byte[] buffer, int offset, int length, String charset) {
        if (null == buffer ||
                buffer.length < offset + length) {
            return null;
        }
        if (TextUtils.isEmpty(charset)) {
            charset = "UTF-8";
        }
        MessageHeader header = MessageHeader.parse(buffer, offset, length, charset);
        if (null == header) {
            return null;
        }
        SharedMessage ret = new SharedMessage();
        ret.setHeader(header);
        ret.setBody(buffer);
        ret.setBodyIndex(offset + MessageHeader.LENGTH);
        return ret;
    }

    public static SharedMessage parse(byte[] buffer, int offset, int length) {
        return parse(buffer, offset, length, "UTF-8");
    }

    /**
     * Requires a header. Writes the header, then the body bytes from bodyIndex onward. Returns the
     * byte count, which is 276 when there is no body.
     */
    public int writeBuffer(ByteBuf buf) {
        getHeader().writeBuffer(buf);
        if (null != body &&
                body.length > 0) {
            buf.writeBytes(body, bodyIndex, body.length - bodyIndex);
        }
        return (null == body ? 0 : body.length - bodyIndex) + MessageHeader.LENGTH;
    }

    /**
     * Sixteen bytes, big-endian: type, four 16-bit indexes, state, flag, mark and a 32-bit total.
     */
    public static class Header implements Serializable {
        public static final int LENGTH = 16;
        private int type;
        private int itemCount;
        private int itemIndex;
        private int focusIndex;
        private int selectedIndex;
        private int state;
        private int flag;
        private int mark;
        private int button;
        private long total;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getItemCount() {
            return itemCount;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }

        public int getItemIndex() {
            return itemIndex;
        }

        public void setItemIndex(int itemIndex) {
            this.itemIndex = itemIndex;
        }

        public int getFocusIndex() {
            return focusIndex;
        }

        public void setFocusIndex(int focusIndex) {
            this.focusIndex = focusIndex;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getMark() {
            return mark;
        }

        public void setMark(int mark) {
            this.mark = mark;
        }

        public int getButton() {
            return button;
        }

        public void setButton(int button) {
            this.button = button;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        /**
         * Fields are read at offsets 0, 1, 3, 5, 7, 9, 10, 11 and 12 from the given offset. The
         * button field is not read from the buffer; it is copied from mark. The total is built as
         * an int before widening, so bytes 0x80 00 00 00 give a negative total.
         */
        public static Header parse(byte[] buffer, int offset, int length) {
            if (null == buffer ||
                    buffer.length == 0 ||
                    buffer.length < offset + length) {
                return null;
            }
            Header ret = new Header();
            ret.setType(((int) buffer[offset]) & 0xff);
            offset += 1;
            ret.setItemCount(((((((int) buffer[offset]) & 0xff) << 8) | ((int) buffer[offset + 1]) & 0xff) & 0xffff));
            offset += 2;
            ret.setItemIndex(((((((int) buffer[offset]) & 0xff) << 8) | ((int) buffer[offset + 1]) & 0xff) & 0xffff));
            offset += 2;
            ret.setFocusIndex(((((((int) buffer[offset]) & 0xff) << 8) | ((int) buffer[offset + 1]) & 0xff) & 0xffff));
            offset += 2;
            ret.setSelectedIndex(((((((int) buffer[offset]) & 0xff) << 8) | ((int) buffer[offset + 1]) & 0xff) & 0xffff));
            offset += 2;
            ret.setState(((int) buffer[offset]) & 0xff);
            offset += 1;
            ret.setFlag(((int) buffer[offset]) & 0xff);
            offset += 1;
            ret.setMark(((int) buffer[offset]) & 0xff & 0xff);
            offset += 1;
            ret.setButton(ret.getMark());
            ret.setTotal(((((((int) buffer[offset]) & 0xff) << 24) |
                    (((int) buffer[offset + 1]) & 0xff) << 16) |
                    (((((int) buffer[offset + 2]) & 0xff) << 8) |
                            ((int) buffer[offset + 3]) & 0xff)));
            return ret;
        }

        /**
         * Writes the same field order as parse. The button field is not written; only mark is.
         * Netty writeShort and writeInt keep the low bits, big-endian.
         */
        public int writeBuffer(ByteBuf buf) {
            buf.writeByte(type);
            buf.writeShort(itemCount);
            buf.writeShort(itemIndex);
            buf.writeShort(focusIndex);
            buf.writeShort(selectedIndex);
            buf.writeByte(state);
            buf.writeByte(flag);
            buf.writeByte(mark);
            buf.writeInt((int) total);
            return LENGTH;
        }

        public void clear() {
            type = 0;
            itemCount = 0;
            itemIndex = 0;
            focusIndex = 0;
            selectedIndex = 0;
            state = 0;
            flag = 0;
            mark = 0;
            button = 0;
            total = 0;
        }
    }

    /**
     * LENGTH is 16 + 128 + 128 + 4 = 276 bytes.
     */
    public static class MessageHeader implements Serializable {
        public static final int LENGTH = Header.LENGTH + 128 + 128 + 4;
        private Header fixedHeader;
        private String title;
        private String info;
        private long size;

        public Header getFixedHeader() {
            return fixedHeader;
        }

        public void setFixedHeader(Header fixedHeader) {
            this.fixedHeader = fixedHeader;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        /**
         * The title is read as a C string at offset + 16, info at offset + 144 and size at offset
         * + 272. If a string cannot be decoded, the error is caught, that field stays null and
         * parsing continues. Like the total, the size is assembled as an int, so a set top bit
         * gives a negative value.
         */
        public static MessageHeader parse(byte[] buffer, int offset, int length, String charset) {
            if (null == buffer ||
                    buffer.length < offset + length) {
                return null;
            }
            if (TextUtils.isEmpty(charset)) {
                charset = "UTF-8";
            }
            MessageHeader ret = new MessageHeader();
            Header fixedHeader = Header.parse(buffer, offset, length);
            if (null == fixedHeader) {
                return null;
            }
            ret.setFixedHeader(fixedHeader);
            offset += Header.LENGTH;

            ByteUtils.Finder finder = new ByteUtils.Finder();
            finder.setSource(buffer, offset);
            try {
                ret.setTitle(finder.nextCString(charset));
            } catch (Exception e) {
                e.printStackTrace();
            }
            offset += 128;

            finder.setIndex(offset);
            try {
                ret.setInfo(finder.nextCString(charset));
            } catch (Exception e) {
                e.printStackTrace();
            }
            offset += 128;

            long msgSize = (0xff & buffer[offset]) << 24 |
                    (0xff & buffer[offset + 1]) << 16 |
                    (0xff & buffer[offset + 2]) << 8 |
                    (0xff & buffer[offset + 3]);
            ret.setSize(msgSize);
            return ret;
        }

        public static MessageHeader parse(byte[] buffer, int offset, int length) {
            return parse(buffer, offset, length, "UTF-8");
        }

        /**
         * Strings are always encoded as UTF-8 into zero-filled 128-byte slots, whatever charset
         * was used for parsing. Longer strings are cut to 127 bytes, so each slot keeps its zero
         * terminator.
         */
        public int writeBuffer(ByteBuf buf) {
            fixedHeader.writeBuffer(buf);
            // New arrays are zero-filled, so short or empty strings leave the rest of the slot as
            // zeros.
            byte[] temp = new byte[128];
            if (!TextUtils.isEmpty(title)) {
                try {
                    byte[] s = title.getBytes("UTF-8");
                    System.arraycopy(s, 0, temp, 0, Math.min(s.length, temp.length - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            buf.writeBytes(temp, 0, 128);
            // A fresh array keeps the title bytes out of the info slot.
            temp = new byte[128];
            if (!TextUtils.isEmpty(info)) {
                try {
                    byte[] s = info.getBytes("UTF-8");
                    System.arraycopy(s, 0, temp, 0, Math.min(s.length, temp.length - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            buf.writeBytes(temp, 0, 128);
            buf.writeInt((int) size);
            return LENGTH;
        }

        /**
         * Requires fixedHeader. Size 276 means an empty body.
         */
        public void clear() {
            fixedHeader.clear();
            title = "";
            info = "";
            size = LENGTH;
        }
    }

    /**
     * Returns null when the native side gives no bytes. Otherwise the header is parsed from offset
     * 0 and the array becomes the body.
     */
    public static SharedMessage readNativeMessage() {
        byte[] msg = MyExport.saveToData();
        if (null == msg ||
                msg.length <= 0) {
            return null;
        }
        return parse(msg, 0, msg.length);
    }

    /**
     * The header size is only the starting capacity; the buffer grows if the body is larger.
     * restoreFromData gets a copy of the readable bytes, followed by shareResetPtr. Native errors
     * are caught and logged.
     */
    public static void writeNativeMessage(SharedMessage message) {
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer((int) message.getHeader().getSize());
        SharedMessage msg = message;
        msg.writeBuffer(buffer);
        try {
            MyExport.restoreFromData(ByteBufUtil.getBytes(buffer, buffer.readerIndex(), buffer.readableBytes()));
            MyExport.shareResetPtr();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dropping every reference returns the pooled memory even after a caught native error.
        buffer.release(buffer.refCnt());
    }
}
