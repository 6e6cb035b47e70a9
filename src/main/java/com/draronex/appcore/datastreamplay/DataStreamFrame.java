/*
 * Holds one recorded frame and converts it to and from its binary form. That form is a 28-byte
 * header, made of three longs (timestamp, previous-frame offset, next-frame offset) and one int
 * (content length), followed by the content bytes. The offsets let a reader jump between frames in
 * a file, and the player reads the same layout straight from a RandomAccessFile.
 */
package com.draronex.appcore.datastreamplay;

import io.netty.buffer.ByteBuf;

public class DataStreamFrame {

    /** 包头大小 */
    public static final int FRAME_HEAD_SIZE = 28;

    /** 时间戳 */
    private long timestamp;
    /** 数据帧 */
    private byte[] content;
    /** 数据帧大小 */
    private int contentSize;
    /** 前一帧的偏移 */
    private long prevFrameOffset;
    /** 下一帧的偏移 */
    private long nextFrameOffset;

    /**
     * 获取时间戳
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 设置时间戳
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 获取帧内容
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * 设置帧内容
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    public long getPrevFrameOffset() {
        return prevFrameOffset;
    }

    public void setPrevFrameOffset(long prevFrameOffset) {
        this.prevFrameOffset = prevFrameOffset;
    }

    public long getNextFrameOffset() {
        return nextFrameOffset;
    }

    public void setNextFrameOffset(long nextFrameOffset) {
        this.nextFrameOffset = nextFrameOffset;
    }

    /**
     * 将当前对象的内容写入到缓存区
     */
    public boolean writeToBuffer(ByteBuf byteBuf) {
        // A null or empty content writes nothing and returns false, so a frame is never stored
        // without a body.
        if (content == null || content.length == 0) return false;
        // The size is recomputed from content on each write, so it always matches the bytes
        // written.
        contentSize = content.length;

        // The header takes 8 + 8 + 8 + 4 bytes, so a 100-byte content occupies 128 bytes in total.
        byteBuf.writeLong(timestamp);
        byteBuf.writeLong(prevFrameOffset);
        byteBuf.writeLong(nextFrameOffset);
        byteBuf.writeInt(contentSize);
        byteBuf.writeBytes(content);

        return true;
    }

    /**
     * 从缓存区读取一个数据帧
     */
    public static DataStreamFrame readFromBuffer(ByteBuf byteBuf) {

        // Returns null once the buffer is exhausted, so a caller can loop until null. With fewer
        // than 28 readable bytes, Netty's read methods throw.
        if (!byteBuf.isReadable() || byteBuf.readableBytes() == 0) {
            return null;
        }

        // 读取数据
        DataStreamFrame dataFrame = new DataStreamFrame();
        dataFrame.setTimestamp(byteBuf.readLong());
        dataFrame.setPrevFrameOffset(byteBuf.readLong());
        dataFrame.setNextFrameOffset(byteBuf.readLong());
        dataFrame.contentSize = byteBuf.readInt();
        // A zero or negative length leaves content null.
        if(dataFrame.contentSize > 0) {
        	// A length larger than the bytes that remain is rejected before any array is
        	// allocated.
        	if (dataFrame.contentSize > byteBuf.readableBytes()) {
        		throw new IndexOutOfBoundsException("invalid frame length: " + dataFrame.contentSize);
        	}
        	dataFrame.setContent(new byte[dataFrame.contentSize]);
        	byteBuf.readBytes(dataFrame.getContent(), 0, dataFrame.contentSize);
        }

        return dataFrame;
    }
}
