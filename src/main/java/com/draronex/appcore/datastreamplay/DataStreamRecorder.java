package com.draronex.appcore.datastreamplay;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Records the data stream pages into the file that DataStreamPlayer plays: the 14-byte flag
 * DataStreamFile.FLAG, a 4-byte frame count, then one DataStreamFrame per page holding the gzipped
 * JSON of the CDSMessage. Each frame links to the previous frame (the first one to itself) and to
 * the offset where the next frame starts. The count is rewritten after every frame, so a file
 * whose recording was cut off still plays.
 */
public class DataStreamRecorder extends MachineBase {
    /** Offset of the frame count, right after the flag. */
    private static final int FRAME_COUNT_OFFSET = 14;
    /** Offset of the first frame. */
    private static final int FIRST_FRAME_OFFSET = 18;

    private final String path;
    private RandomAccessFile file;
    private DataStreamFile dataStreamFile;
    private ByteBuf buffer;
    private int frameCount;
    private long lastFrameOffset;

    public DataStreamRecorder(String path) {
        this.path = path;
    }

    @Override
    protected synchronized void onStart() throws Exception {
        File target = new File(path);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        file = new RandomAccessFile(target, "rw");
        file.setLength(0);
        file.write(DataStreamFile.FLAG.getBytes(StandardCharsets.US_ASCII));
        file.writeInt(0);
        dataStreamFile = new DataStreamFile(path, "rw");
        buffer = Unpooled.buffer();
        frameCount = 0;
        lastFrameOffset = FIRST_FRAME_OFFSET;
    }

    @Override
    protected synchronized void onStop() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = null;
        }
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
    }

    /**
     * Appends one page; does nothing while the recorder is stopped.
     */
    public synchronized void record(CDSMessage cdsMessage) {
        if (!isRunning() || file == null || cdsMessage == null) {
            return;
        }
        try {
            byte[] content = ZipUtils.compressForGzip(JSON.toJSONString(cdsMessage));
            if (content == null || content.length == 0) {
                return;
            }
            long offset = file.length();
            DataStreamFrame frame = new DataStreamFrame();
            frame.setTimestamp(System.currentTimeMillis());
            frame.setContent(content);
            frame.setPrevFrameOffset(frameCount == 0 ? offset : lastFrameOffset);
            frame.setNextFrameOffset(offset + DataStreamFrame.FRAME_HEAD_SIZE + content.length);
            buffer.clear();
            if (!dataStreamFile.writeFrame(frame, buffer, file)) {
                return;
            }
            lastFrameOffset = offset;
            frameCount++;
            file.seek(FRAME_COUNT_OFFSET);
            file.writeInt(frameCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
