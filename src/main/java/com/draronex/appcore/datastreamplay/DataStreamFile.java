/*
 * Marks recorded data stream files with a 14-character ASCII flag that the player checks, and
 * appends serialized frames to an open file. writeFrame fills the caller's buffer through
 * DataStreamFrame, then writes the buffer's readable bytes at the current end of the file.
 */
package com.draronex.appcore.datastreamplay;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DataStreamFile {

    public static final String FLAG = "LXH-DATASTREAM";

    /** 当前帧数 */
    private int frameCount;
    /** 下一帧的偏移 */
    private int nextFrameOffset;
    private String fixedFlag;

    public DataStreamFile(String fileName, String mode) throws Exception {

    }

    /**
     * Returns false for an empty frame or a write error. ByteBufUtil.getBytes copies every
     * readable byte, so any earlier unread content in the buffer is written too.
     */
    public boolean writeFrame(DataStreamFrame dataStreamFrame, ByteBuf byteBuf, RandomAccessFile randomAccessFile) {
        boolean ret = dataStreamFrame.writeToBuffer(byteBuf);
        if (!ret) return ret;
        try{
            // 追加到文件末尾
            randomAccessFile.seek(randomAccessFile.length());
            randomAccessFile.write(ByteBufUtil.getBytes(byteBuf));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return ret;
    }
}
