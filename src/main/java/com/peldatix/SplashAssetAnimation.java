/*
 * Plays a splash animation by setting each image from the assets folder anima, in turn, as the
 * activity window background. onStart resets the frame index and posts the first message to the
 * ScheduleMachine handler. handleMessage passes it to playOnUiThread, which reposts it to this
 * class's own Handler; there drawFrame shows the frame and play schedules the next one after
 * FRAME_INTERVAL milliseconds. The cycle ends when isRunning turns false, after one pass on Wild
 * devices, or when a frame step throws. onStop clears the background, releases the last frame and
 * drops the references held.
 */
package com.peldatix;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldatix.splash.DrawableProvider;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 启动屏从 asset 加载图片,实现动画播放;
 */
public class SplashAssetAnimation extends ScheduleMachine{

    private final static String TAG = "Splash";
    private Drawable lastBitmapDrawable;
    private Activity activity;
    private String[] frameFiles;
    private int FRAME_INTERVAL = 50;
    private AtomicInteger frameIndex;
    private DrawableProvider drawableProvider;
    private boolean isWildDevice; // 是否为 Wild 类型设备，是则动画只播放一遍

    public SplashAssetAnimation(Activity activity) {
        this.activity = activity;
        this.frameFiles = getFrameFiles();
        this.frameIndex = new AtomicInteger(0);
        this.drawableProvider = drawableProvider;
        isWildDevice = DeviceCompat.getDeviceType(activity) == DeviceCompat.DeviceType.Wild;
        // Wild devices get a 50 ms frame interval, others 30 ms.
        if (isWildDevice)
            FRAME_INTERVAL = 50;
        else FRAME_INTERVAL = 30;
    }

    /**
     * Frames play in the order the asset listing returns them; if listing throws, frameFiles stays
     * null and onStart later refuses to start.
     */
    private String[] getFrameFiles(){
        String[] files = null;
        try {
            files = activity.getAssets().list("anima");
            Log.d(TAG, "Anima SIZE=" + files.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return files;
    }

    @Override
    protected void onStart() throws Exception {
        // Throwing here skips super.onStart and the first play call.
        if(frameFiles == null || frameFiles.length == 0 )
            throw  new Exception("no frame found.");
        super.onStart();
        frameIndex.set(0);
        play(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activity.getWindow().setBackgroundDrawable(null);
        closeLastFrameStream();
        frameFiles = null;
        activity = null;
        frameIndex = null;
        drawableProvider = null;
        handler = null;
        System.gc();
    }

    @Override
    protected void handleMessage(Message msg) {
        if(msg.what == 1987 && isRunning()){
            playOnUiThread(msg.arg1);
        }
    }

    private void play(final long duration){
        if(!isRunning())
            return;
        try {
            // arg1 carries the index read when the message is posted. A duration of 0 sends at
            // once, which only the first frame from onStart uses.
            final Message msg = getScheduleHandler().obtainMessage(1987);
            msg.arg1 = frameIndex.get();
            if(duration == 0L)
                getScheduleHandler().sendMessage(msg);
            else  getScheduleHandler().sendMessageDelayed(msg, duration);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Built with no looper argument, so it handles messages on the looper of the thread that
     * constructed this object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1987) {
                try {
                    if (!isRunning())
                        return;
                    drawFrame(msg.arg1);
                    if (!isRunning())
                        return;
                    frameIndex.incrementAndGet();
                    // Past the last frame the index wraps to 0; on Wild devices the handler then
                    // returns without scheduling, leaving the last frame on screen.
                    if (frameIndex.get() >= frameFiles.length) {
                        frameIndex.set(0);
                        if (isWildDevice)
                            return;
                    }
                    play(FRAME_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in a frame step stops the machine rather than retrying.
                    stop();
                }
            }
            super.handleMessage(msg);
        }
    };


    private void playOnUiThread(int frameIndex){
        if(!isRunning())
            return;
        final Message msg = handler.obtainMessage(1987);
        msg.arg1 = frameIndex;
        handler.sendMessage(msg);
    }

    private Drawable getDrawable(String fileName){
        InputStream istr = null;
        Drawable drawable = null;
        try {
            istr = activity.getAssets().open("anima/" + fileName);
            drawable = Drawable.createFromStream(istr, fileName);
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if(istr != null){
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

    private void drawFrame(int index){
        //由于handler是异步的，因此handleMessage处理 Message 的时候，activity 可能已经 destroy
        if(activity == null) {
            closeLastFrameStream();
            return;
        }
        if(!isRunning())
            return;

        //只缓存当前一帧，其余交给JVM回收
        Drawable drawable = null;
        try {
            Log.d(TAG, "index=" + index);
            // The window drops the old frame before the next one is decoded and set.
            activity.getWindow().setBackgroundDrawable(null);
            drawable = getDrawable(frameFiles[index]);
            activity.getWindow().setBackgroundDrawable(drawable);
        }catch(Exception e){
            e.printStackTrace();
            if(drawable != null) {
                try {
                    drawable.setCallback(null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                drawable = null;
            }
        }finally{
            // The previous frame must be released before lastBitmapDrawable takes the new one;
            // swapping these two lines would release the frame just shown. If loading failed,
            // drawable is null and nothing is kept.
            closeLastFrameStream();
            lastBitmapDrawable = drawable;
        }
    }

    private void closeLastFrameStream(){
        if(lastBitmapDrawable != null){
            try {
                // Only logs when the frame being released is still the window background; it is
                // released anyway.
                Drawable drawable = activity.getWindow().getDecorView().getBackground();
                if(lastBitmapDrawable == drawable){
                    Log.d("--->", "********************背景没有被清除");
                }
                lastBitmapDrawable.setCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastBitmapDrawable = null;
        }
    }
}
