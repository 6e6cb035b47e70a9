/*
 * Pooled message record exchanged with native code: a version, a type byte, a code byte, a short
 * body size and a byte body. newInstance takes an object from a Netty Recycler and resets its
 * header and body. recycle clears the fields and returns the object to the pool when it has a
 * handle. The constants name type and code values, and buildExitMessage combines them into a
 * one-byte system exit message.
 */
package com.draronex.diagnostic.davm;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

public class NativeMessage implements IMessage {

    /**
     * Written into every message by newInstance and buildExitMessage.
     */
    public static final short VERSION_1_0 = 0x0100;

    /**
     * User type base; the RPC types 101 and 102 sit just above it.
     */
    public static final byte MESSAGE_TYPE_USER_BASE = (byte)0x64;
    public static final byte MESSAGE_TYPE_LEGACY_BASE = (byte)120;
    public static final byte MESSAGE_TYPE_LEGACY_USER = (byte)121;

    public static final byte MESSAGE_TYPE_UNKNOWN = 0;
    public static final byte MESSAGE_TYPE_SYSTEM = 1;
    public static final byte MESSAGE_TYPE_DEVELOPMENT = 2;
    public static final byte MESSAGE_TYPE_RPC = 101;
    public static final byte MESSAGE_TYPE_RPC_RESPONSE = 102;

    /**
     * Codes are grouped per type, and the same number recurs across groups, for example 1.
     */
    public static final byte UNKNOWN_MESSAGE_CODE_UNKNOWN = 0;
    public static final byte SYSTEM_MESSAGE_CODE_EXIT = 1;
    public static final byte SYSTEM_MESSAGE_CODE_UI_EVENT = 2;
    public static final byte SYSTEM_MESSAGE_CODE_COMMAND = 3;

    public static final byte RPC_MESSAGE_CODE_HTTP = 0;
    public static final byte RPC_MESSAGE_CODE_VCI = 1;
    public static final byte RPC_MESSAGE_CODE_CLOUD = 2;

    public static final byte DEVELOPMENT_MESSAGE_CODE_VERBOSE = 1;
    public static final byte DEVELOPMENT_MESSAGE_CODE_INFO = 2;
    public static final byte DEVELOPMENT_MESSAGE_CODE_DEBUG = 3;
    public static final byte DEVELOPMENT_MESSAGE_CODE_WARN = 4;
    public static final byte DEVELOPMENT_MESSAGE_CODE_ERROR = 5;


    /**
     * Each pooled object keeps the handle it was created with, which recycle needs to return it.
     */
    private static final Recycler<NativeMessage> RECYCLER = new Recycler<NativeMessage>() {
        @Override
        protected NativeMessage newObject(Handle<NativeMessage> handle) {
            NativeMessage m = new NativeMessage();
            m.recyclerHandle = handle;
            return m;
        }
    };

    /**
     * Size is not set here; recycle zeroes it, and a new object starts at 0.
     */
    public static NativeMessage newInstance(){
        NativeMessage message = RECYCLER.get();
        message.setVersion(VERSION_1_0);
        message.setType(MESSAGE_TYPE_UNKNOWN);
        message.setCode(UNKNOWN_MESSAGE_CODE_UNKNOWN);
        message.setBody(null);
        return message;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public short getSize() {
        return size;
    }

    public void setSize(short size) {
        this.size = size;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Stores the array reference; callers keep size consistent themselves.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    private short version;

    /**
     * message type
     * 0x00 : unknown type , reserved
     * 0x01 : system event type
     * 0x02 : development type
     * 0x64 : user message type base
     * 0x78 : legacy system event type
     * 0x79 : legacy user message type
     *
     */
    private byte type;
    private byte code;
    private short size;
    private byte body [];
    /**
     * Excluded from fastjson so the pool handle never appears in JSON.
     */
    @JSONField(deserialize = false,serialize = false)
    private Recycler.Handle<NativeMessage> recyclerHandle;

    @Override
    public void recycle() {
        // Version is left as is; newInstance sets it again on reuse.
        this.type = MESSAGE_TYPE_UNKNOWN;
        this.code = UNKNOWN_MESSAGE_CODE_UNKNOWN;
        this.size = 0;
        this.body = null;
        // Objects built without a pool handle are reset but not pooled.
        if (this.recyclerHandle != null)
            this.recyclerHandle.recycle(this);
    }

    /**
     * Only the low byte of retCode is kept: 300 is stored as 44.
     */
    public static final NativeMessage buildExitMessage(int retCode){
        NativeMessage message = newInstance();
        message.setVersion(VERSION_1_0);
        message.setType(MESSAGE_TYPE_SYSTEM);
        message.setCode(SYSTEM_MESSAGE_CODE_EXIT);
        message.setSize((short)1);
        message.setBody(new byte[]{(byte)retCode});
        return message;
    }
    /**
     * Several legacy names share one value, for example 0x01 and 0x02 each name two codes, so a
     * code alone cannot tell them apart.
     */
    public static final byte LEGACY_MESSAGE_CODE_DEFAULT = 0;
    public static final byte LEGACY_MESSAGE_CODE_USER_DIAGNOSTIC_PATH = 0x01;
    public static final byte LEGACY_MESSAGE_CODE_ZOO_PROGRESS = 0x02;
    public static final byte LEGACY_MESSAGE_CODE_FIRMWARE_PROGRESS = 0x01;
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_SCAN_BEGIN = 0x02;
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_SCAN_END = 0x03;
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_DETAIL = 0x04;
    public static final byte LEGACY_MESSAGE_CODE_UPDATE = 0x0A;
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE = 0x05;
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_END = 0x03;
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_New = 0x06;
}
