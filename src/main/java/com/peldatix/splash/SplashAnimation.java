/*
 * Plays a frame-by-frame splash animation by setting each frame as the activity window's
 * background. onStart posts a frame message through the inherited schedule handler, and
 * handleMessage forwards it to SplashHandler. SplashHandler fires onPlayFinish on the last frame,
 * draws the frame, advances frameIndex and schedules the next message with play. The first frame
 * comes 200 ms after start, the second after firstTimeFirstFrameInterval, and later frames every
 * FRAME_INTERVAL ms. Only the shown frame's bitmap is kept, and it is recycled when the next frame
 * replaces it.
 */
package com.peldatix.splash;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Splash Animation
 */
public class SplashAnimation extends ScheduleMachine {
    public interface IPlayAnimation {
        void onPlayFinish();
    }

    /**
     * Delay between frames in ms; the constructor sets it to 50 on Wild devices and 30 otherwise.
     */
    private int FRAME_INTERVAL = 50;
    private Activity activity;
    private DrawableProvider drawableProvider;
    private String[] frameFiles;
    private AtomicInteger frameIndex;


    private IPlayAnimation playAnimation;

    /**
     * When true, playback stops after one pass instead of looping back to frame 0.
     */
    private boolean isWildDevice;
    private int firstTimeFirstFrameInterval;
    /**
     * Set by onStart so the delay after the first frame uses firstTimeFirstFrameInterval, then
     * cleared once that delay is scheduled.
     */
    private volatile boolean isBetweenFirstAndSecondFrame;

    /**
     * SplashHandler uses the no-argument Handler constructor, so it delivers on the looper of the
     * thread that built this object.
     */
    private SplashHandler handler;

    private AtomicBoolean paused;

    private BitmapDrawable lastBitmapDrawable ;

    public SplashAnimation(Activity activity, String[] frames, DrawableProvider provider) {
        this.activity = activity;
        this.frameFiles = frames;
        this.frameIndex = new AtomicInteger(0);
        this.drawableProvider = provider;
        this.isWildDevice = DeviceCompat.getDeviceType(activity) == DeviceCompat.DeviceType.Wild;
        if (isWildDevice) {
            FRAME_INTERVAL = 50;
        } else {
            FRAME_INTERVAL = 30;
        }

        this.firstTimeFirstFrameInterval = 0;
        isBetweenFirstAndSecondFrame = false;
        paused = new AtomicBoolean(false);
        handler = new SplashHandler(activity, this);
    }

    public void setPlayAnimation(IPlayAnimation pa) {
        this.playAnimation = pa;
    }

    @Override
    protected void onStart() throws Exception {
        // A null or empty frame list throws before super.onStart, so nothing is scheduled.
        if (frameFiles == null || frameFiles.length == 0) {
            throw new Exception("no frame found.");
        }

        super.onStart();
        frameIndex.set(0);
        this.isBetweenFirstAndSecondFrame = true;

        // Example with three frames on a non-Wild device and an interval of 0: frame 0 at 200 ms,
        // frame 1 right after, frame 2 at 230 ms, then frame 0 again at 260 ms.
        play(200);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // With activity null, any later drawFrame call only recycles the last bitmap.
        this.frameFiles = null;
        this.activity = null;
        this.frameIndex = null;
        this.drawableProvider = null;
        handler = null;
        System.gc();
    }

    public void pause() {
        // Once set, every paused check drops incoming frame messages, so no further play call is
        // made.
        this.paused.set(true);
    }

    public void setFirstTimeFirstFrameInterval(int itv) {
        if (itv >= 0)
            firstTimeFirstFrameInterval = itv;
    }

    public int getFirstTimeFirstFrameInterval() {
        return firstTimeFirstFrameInterval;
    }


    /**
     * Redirects drawing to another window, but SplashHandler still checks the activity given to
     * the constructor.
     */
    public void changeActivity(Activity ac) {
        this.activity = ac;
    }

    @Override
    protected void handleMessage(Message msg) {
        // Both handlers use the what code 1987 for frame messages, and arg1 carries the frame
        // index.
        if (msg.what == 1987) {
            if (isRunning() && !this.paused.get()) {
                playOnUiThread(msg.arg1);
            }
        }
    }

    /**
     * The frame index is copied into arg1 when the message is built, so later increments do not
     * change which frame it draws.
     */
    private void play(long delay) {
        if (!isRunning())
            return;

        try {
            Message msg = getScheduleHandler().obtainMessage(1987);
            msg.arg1 = frameIndex.get();

            if (delay == 0) {
                getScheduleHandler().sendMessage(msg);
            } else {
                getScheduleHandler().sendMessageDelayed(msg, delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playOnUiThread(final int frameIndex) {
        if (isRunning() && !this.paused.get()) {
            Message msg =
                    handler
                            .obtainMessage(1987);
            msg.arg1 = frameIndex;
            handler.sendMessage(msg);
        }
    }

    private void drawFrame(int frameIndex) {
        if (activity == null) {
            closeLastFrameStream();
            return;
        }

        if (!isRunning() || this.paused.get()) {
            return;
        }

        BitmapDrawable bitmapDrawable = null;
        try {
            // The background is cleared first, so the window shows nothing if the provider returns
            // null or throws.
            activity.getWindow().setBackgroundDrawable(null);
            // A provider returning a Drawable that is not a BitmapDrawable throws
            // ClassCastException, which the catch below handles.
            bitmapDrawable = (BitmapDrawable) drawableProvider.getDrawable(frameFiles[frameIndex]);
            if (bitmapDrawable != null) {
                activity.getWindow().setBackgroundDrawable(bitmapDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != bitmapDrawable){
                try {
                    if(!bitmapDrawable.getBitmap().isRecycled()){
                        bitmapDrawable.getBitmap().recycle();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            bitmapDrawable = null;
        }

        // Only a frame that was shown replaces lastBitmapDrawable; after a failure the previous
        // bitmap is kept.
        if(null != bitmapDrawable){
            //关闭该帧之前的bitmap流
            closeLastFrameStream();
            //对该帧的bitmap流引用
            lastBitmapDrawable =  bitmapDrawable;
        }
    }

    /**
     * Owners can call this to release the retained bitmap; recycling errors are printed and the
     * reference is cleared anyway.
     */
    public void closeLastFrameStream(){
        if(null != lastBitmapDrawable){
            try {
                if(!lastBitmapDrawable.getBitmap().isRecycled()){
                    lastBitmapDrawable.getBitmap().recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastBitmapDrawable = null;
        }
    }




    private static class SplashHandler extends Handler {
        /**
         * Once the constructor's activity is collected, messages go straight to the base Handler
         * and no frame is drawn.
         */
        private WeakReference weakReference;
        private SplashAnimation splashAnimation;

        private SplashHandler(Activity activity, SplashAnimation splashAnimation) {
            this.weakReference = new WeakReference(activity);
            this.splashAnimation = splashAnimation;
        }

        @Override
        public void handleMessage(Message message) {
            if ((weakReference == null)
                    || (weakReference.get() == null)
                    || splashAnimation == null) {
                super.handleMessage(message);
                return;
            }

            if (message.what == 1987) {
                try {
                    if (!splashAnimation.isRunning() || splashAnimation.paused.get()) {
                        return;
                    }

                    // onPlayFinish fires before the last frame is drawn, and again on each loop on
                    // non-Wild devices.
                    if (splashAnimation.playAnimation != null
                            && message.arg1 == splashAnimation.frameFiles.length - 1) {
                        splashAnimation.playAnimation.onPlayFinish();
                    }
                    splashAnimation.drawFrame(message.arg1);

                    // The callback or drawFrame may have paused or stopped playback, so this is
                    // checked again before scheduling.
                    if (!splashAnimation.isRunning() || splashAnimation.paused.get()) {
                        return;
                    }

                    splashAnimation.frameIndex.incrementAndGet();
                    // After wrapping to 0, Wild devices schedule no further message, which ends
                    // playback.
                    if (splashAnimation.frameIndex.get() >= splashAnimation.frameFiles.length) {
                        splashAnimation.frameIndex.set(0);
                        if (splashAnimation.isWildDevice) {
                            return;
                        }
                    }

                    if (!splashAnimation.isBetweenFirstAndSecondFrame) {
                        splashAnimation.play(splashAnimation.FRAME_INTERVAL);
                    } else {
                        splashAnimation.isBetweenFirstAndSecondFrame = false;
                        splashAnimation.play(splashAnimation.firstTimeFirstFrameInterval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error while handling a frame stops the schedule machine.
                    splashAnimation.stop();
                }
            }

            super.handleMessage(message);
        }
    }
}
