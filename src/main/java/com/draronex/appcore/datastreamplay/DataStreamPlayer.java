/*
 * Replays a recorded data stream file frame by frame to a listener. onStart checks the 14-byte
 * flag, reads the frame count from the next four bytes, loads the first frame and sends a START
 * notification. Each frame holds gzip-compressed JSON, which is decompressed and parsed into a
 * CDSMessage before it is sent. Continuous play alternates between two handlers: readFrameHandler
 * loads the next frame and queues a step on the schedule handler, and handleMessage plays that
 * frame and queues the next read. prev, next, some, pause and consume move or hold the position.
 * File and frame access is guarded by the object's monitor, and one notification object is reused
 * for each message.
 */
package com.draronex.appcore.datastreamplay;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 模拟数据播放器
 */
public class DataStreamPlayer extends ScheduleMachine {

    /** 对象锁：读取TMP文件 */
    private Object mRndAccFileLocker = new Object();

    /** TMP录制文件 */
    private File recordFile;
    /** 共享文件的对象 */
    private RandomAccessFile file;
    /** 当前帧对象 */
    private DataStreamFrame currentFrame;

    /** 当前传回的通知对象 */
    private DataStreamPlayerNotification notification;
    /** 已播放的帧数 */
    private volatile int currentFrameIndex;
    /** 当前要播放的帧偏移 */
    private volatile long currentFrameOffset;
    /** 总帧数 */
    private volatile int frameCount;
    /** 数据流播放器事件通知 */
    private IDataStreamPlayerListener listener;

    /** 上帧数据的时间戳 */
    private long preFrameTimestamp;
    /** 上帧数据的播放时间戳 */
    private long preFramePlayTimestamp;
    /**
     * Cleared only by stopWithoutNotice, which suppresses the STOP notification in onStop.
     */
    private boolean withNotice = true;
    /**
     * Set by pause and during a jump in readSomeFrame. While it is true, handleMessage still plays
     * the current frame but queues no further read.
     */
    private AtomicBoolean isPaused;
    /**
     * True from construction until onStart finishes.
     */
    private AtomicBoolean isInitializing;

    /**
     * Milliseconds between loop steps, and also the longest handleMessage sleeps to match the
     * recorded spacing.
     */
    private static final int delay = 200;
    /**
     * Message 0 loads the next frame and queues the play step on the schedule handler, forming one
     * half of the playback loop.
     */
    private Handler readFrameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    readNextFrame(true);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private void notifyError(DataStreamPlayerNotification notification) {
        // The error notification replaces the shared one, so the STOP message that onStop sends
        // later uses this object.
        this.notification = notification;
        notify(notification);
    }

    private void notify(DataStreamPlayerNotification notification) {
        if (listener != null) {
            listener.onDataStreamPlayNotify(notification);
        }
    }

    /**
     * 构造函数
     * @param recordFileName TMP文件名
     * @param dataPlayerListener 播放器事件监听
     */
    public DataStreamPlayer(String recordFileName, IDataStreamPlayerListener dataPlayerListener) {
        // The file is only opened in onStart, which is where a missing file gets reported.
        recordFile = new File(recordFileName);
        currentFrameOffset = 0;
        notification = new DataStreamPlayerNotification();
        listener = dataPlayerListener;
        isPaused = new AtomicBoolean(false);
        isInitializing = new AtomicBoolean(true);
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

        synchronized (this) {

            try {
                // Each failure returns after a STOP notification carrying code 40001, 40002 or
                // 40003.
                if (!recordFile.exists()) {
                    notifyError(getErrorNotification(40001, "record file not found."));
                    return;
                }

                // 如果不是合法的文件
                if (!isRecordFileValid()) {
                    notifyError(getErrorNotification(40002, "record file format invalid."));
                    return;
                }

                // 相关数据初始化
                frameCount = file.readInt();
                // The 14 flag bytes plus the 4-byte frame count just read put the first frame at
                // byte 18, which is where the file pointer already stands.
                currentFrameOffset = 18; // 0 开始的，18个字节
                currentFrameIndex = 0;
                preFrameTimestamp = 0;
                isPaused.set(false);

                // 读取第一帧的数据
                readFrameData();
                // The index is one-based: it is 1 after the first frame, and playback stops once
                // it reaches frameCount.
                currentFrameIndex++;

                // 设置当前帧和上一帧的播放时间戳
                preFrameTimestamp = currentFrame.getTimestamp();
                // Seeds the timing in handleMessage with the first frame's recorded time and its
                // wall-clock play time.
                preFramePlayTimestamp = System.currentTimeMillis();

                // 传送数据
                notification.setState("START");
                // The content is gzip-compressed JSON of a CDSMessage.
                notification.setFrameData(JSON.parseObject(ZipUtils.decompressForGzip(currentFrame.getContent()), CDSMessage.class));
                notification.setFrameCount(frameCount);
                notification.setErrorText("");
                notification.setErrorCode(0);
                notification.setCurrentFrameIndex(currentFrameIndex);
                notify(notification);

            } catch (Exception e) {
                e.printStackTrace();
                notifyError(getErrorNotification(40003, "record file not found."));
                return;
            } finally {
                // Cleared once start has finished, successful or not; prev, next and consume wait
                // on it.
                isInitializing.set(false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Holding the monitor keeps a pending read or play step from touching the file while it is
        // being closed.
        synchronized (this) {
            // 清理数据
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = null;
            }

            // 传送最后的数据
            notification.setCurrentFrameIndex(currentFrameIndex);
            notification.setErrorCode(0);
            notification.setErrorText("");
            notification.setFrameCount(frameCount);
            notification.setFrameData(null);
            notification.setState("STOP");
            // notification is dropped right after this, so this STOP is the last message sent
            // through it.
            if (withNotice) notify(notification);

            notification = null;
            if (currentFrame != null) {
                currentFrame.setContent(null);
            }
            currentFrame = null;
        }
    }

    public void stopWithoutNotice() {
        // Suppresses only the STOP notification that onStop sends.
        withNotice = false;
        stop();
    }

    public void prev() {
        // Waits by recursion in 15 ms steps until onStart clears the flag, then steps back one
        // frame.
        if (isInitializing.get()) {
            MiscUtils.sleep(15);
            prev();
        } else readPrevFrame();
    }

    public void next() {
        // Same wait, then loads and plays the next frame directly, without queuing a loop step.
        if (isInitializing.get()) {
            MiscUtils.sleep(15);
            next();
        } else readNextFrame(false);
    }

    public void some(int index) {
        // Takes a one-based index; a value outside 1 to frameCount is ignored.
        readSomeFrame(index);
    }

    public void pause() {
        // Only stops the loop from queuing another step; the step already in progress still plays
        // its frame.
        if (!isRunning()) return;
        isPaused.set(true);
    }

    public void consume() {
        if (!isRunning()) return;

        if (isInitializing.get()) {
            MiscUtils.sleep(15);
            consume();
        } else {
            synchronized (this) {
            isPaused.set(false);
            // Resumes the loop after one delay step, unless a step is already queued.
            Handler scheduleHandler = getScheduleHandlerIfAvailable();
            // When a step is already queued on the schedule handler, nothing is posted, so the
            // loop keeps a single chain of steps.
            if (scheduleHandler != null && scheduleHandler.hasMessages(0)) return;
            readFrameHandler.removeMessages(0);
            Message msg = readFrameHandler.obtainMessage(0);
        readFrameHandler.sendMessageDelayed(msg, delay);
            }
        }
    }

    /**
     * Plays currentFrame, then queues the next read on readFrameHandler, unless the run ended, the
     * last frame was reached or playback is paused.
     */
    @Override
    protected void handleMessage(Message msg) {
        if (!isRunning()) return;

        try {
            // 获取当前需要传送的帧
            String content = null;
            synchronized (this) {

                if (currentFrame == null) {
                    return;
                }
                content = ZipUtils.decompressForGzip(currentFrame.getContent());

                // 信号中断延迟播放的时间
                long threadSleep = 0;
                long interval = preFrameTimestamp;
                // Waits for the recorded gap minus the time already passed since the last play.
                // For example, frames 500 ms apart with 100 ms elapsed give 400, and the sleep is
                // capped at 200 ms; a zero or negative result plays at once.
                threadSleep = currentFrame.getTimestamp() - interval - (System.currentTimeMillis() - preFramePlayTimestamp);
                // A previous timestamp of zero plays immediately.
                if (interval == 0) {
                    playDataFrame(content);
                } else {
                    if (threadSleep <= 0) { //延迟播放部分数据
                        playDataFrame(content);
                    }else {
                        try {
                            Thread.sleep(threadSleep > delay ? delay : threadSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        playDataFrame(content);
                    }
                }
                System.gc();

                if (!isRunning()) return;

                // 停止条件
                if(this.currentFrameIndex >= this.frameCount) {
                    // frameCount comes from the file header, so reaching it after the last frame
                    // has played ends playback.
                    stop();
                    return;
                }

                // 暂停
                if (isPaused.get()) return;

                // 继续播放
                Message message = this.readFrameHandler.obtainMessage(0);
                this.readFrameHandler.sendMessageDelayed(message, delay);
            }
        } catch (Exception e) {
            stop();
            e.printStackTrace();
        }

    }

    /**
     * Needs an index above 1. It seeks to the stored offset of the previous frame, reloads
     * currentFrame and plays it at once.
     */
    private synchronized boolean readPrevFrame() {
        if (!isRunning()) return false;
        // 前一帧不存在
        if (currentFrameIndex <= 1) {
            return false;
        }

        try {
            // 读取前一帧
            file.seek(currentFrame.getPrevFrameOffset());
            readFrameData();
            currentFrameIndex--;
            playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
            return true;
        } catch (Exception e) {
            stop();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads from the current file pointer, which readFrameData leaves just past the frame it
     * loaded, so this picks up the frame that follows it in the file. With replay, the frame is
     * only loaded and handleMessage plays it after the delay; otherwise it plays at once.
     */
    private synchronized boolean readNextFrame(boolean replay) {
        if (!isRunning()) return false;

        if (currentFrameIndex >= frameCount) {
            return false;
        }

        try {
            readFrameData();
            currentFrameIndex++;
            if (replay) {
                Message message = getScheduleHandler().obtainMessage(0);
                getScheduleHandler().sendMessageDelayed(message, delay);
            } else {
                playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
            }
            return true;
        } catch (Exception e) {
            // Any read or parse error stops the player.
            stop();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Jumps to a one-based frame index by walking the offsets stored in the frame headers.
     */
    public synchronized boolean readSomeFrame(int index) {
        if (!isRunning()) return false;

        if (index < 1 || index > frameCount) {
            return false;
        }

        try {
            boolean replay = false;
            // When playing, queued messages on both handlers are removed so no loop step runs
            // during the jump. Afterwards the loop restarts through readNextFrame(true).
            if (!isPaused.get()) replay = true;
            isPaused.set(true);
            if (replay) {
                readFrameHandler.removeMessages(0);
                getScheduleHandler().removeMessages(0);
            }

            // An index equal to the current one loads the frame after it: the frame is queued when
            // playing and played at once when paused.
            if (currentFrameIndex == index) {
                isPaused.set(!replay);
                readNextFrame(replay);
            } else if (currentFrameIndex > index) {
                // The previous frame's offset is one step already.
                int i = currentFrameIndex - index - 1;
                // Example going from frame 5 to frame 2: i is 2, offset starts at frame 4, and the
                // two hops reach frame 3 and then frame 2.
                long offset = currentFrame.getPrevFrameOffset();
                while (i > 0) {
                    file.seek(offset);
                    // Skips the timestamp so the previous offset can be read.
                    file.readLong(); offset = file.readLong();
                    -- i;
                }
                file.seek(offset); readFrameData(); currentFrameIndex = index;
                playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
                if (replay) {
                    isPaused.set(false); readNextFrame(true);
                }
            } else if (currentFrameIndex < index) {
                // The next frame's offset is one step already.
                int i = index - currentFrameIndex - 1;
                // Example going from frame 2 to frame 5: i is 2, offset starts at frame 3, and two
                // hops reach frame 5.
                long offset = currentFrame.getNextFrameOffset();
                while (i > 0) {
                    file.seek(offset);
                    // Skips the timestamp and the previous offset to reach the next offset.
                    file.readLong(); file.readLong(); offset = file.readLong();
                    -- i;
                }
                file.seek(offset); readFrameData(); currentFrameIndex = index;
                playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
                if (replay) {
                    isPaused.set(false); readNextFrame(true);
                }
            }
            return true;
        } catch (Exception e) {
            stop();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the 28-byte header and then the body at the current pointer into the single reused
     * currentFrame.
     */
    private void readFrameData() throws IOException {
        long timestamp = file.readLong();
        long newPrevFrameOffset = file.readLong();
        long newNextFrameOffset = file.readLong();
        int frameLength = file.readInt();
        // A negative length, or one longer than the rest of the file, is rejected before
        // allocating; at pointer 46 in a 1000-byte file the limit is 954.
        if (frameLength < 0 || frameLength > file.length() - file.getFilePointer()) {
            throw new IOException("invalid frame length: " + frameLength);
        }
        byte[] frameData = new byte[frameLength];
        file.read(frameData);
        if (currentFrame == null) {
            currentFrame = new DataStreamFrame();
        }
        currentFrame.setTimestamp(timestamp);
        currentFrame.setPrevFrameOffset(newPrevFrameOffset);
        currentFrame.setNextFrameOffset(newNextFrameOffset);
        currentFrame.setContent(frameData);
    }

    private void playDataFrame(String content) {
        // Records when this frame was played so handleMessage can time the next one.
        synchronized (this) {
            // 发送数据
            preFrameTimestamp = currentFrame.getTimestamp();
            preFramePlayTimestamp = System.currentTimeMillis();

            notification.setState("FRAME");
            notification.setFrameData(JSON.parseObject(content, CDSMessage.class));
            notification.setFrameCount(frameCount);
            notification.setErrorText("");
            notification.setErrorCode(0);
            notification.setCurrentFrameIndex(currentFrameIndex);
            notify(notification);
        }
    }

    /**
     * Builds a separate STOP notification, with zero counts, for failures in onStart.
     */
    private DataStreamPlayerNotification getErrorNotification(int errorCode, String errorText) {
        DataStreamPlayerNotification notification = new DataStreamPlayerNotification();
        notification.setCurrentFrameIndex(0);
        notification.setErrorCode(errorCode);
        notification.setErrorText(errorText);
        notification.setFrameCount(0);
        notification.setFrameData(null);
        notification.setState("STOP");
        return notification;
    }

    /**
     * Opens the shared file as a side effect and leaves it positioned after the 14 flag bytes,
     * which must decode as ASCII to FLAG.
     */
    private boolean isRecordFileValid() throws IOException {
        file = new RandomAccessFile(recordFile, "r");
        byte[] flagBytes = new byte[14];
        file.read(flagBytes);

        if (!new String(flagBytes, "ASCII").equals(DataStreamFile.FLAG)) {
            return false;
        }

        return true;
    }
}
