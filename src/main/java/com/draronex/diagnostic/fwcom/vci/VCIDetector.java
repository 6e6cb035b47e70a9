/*
 * Polls a bitmask of channel types (TTY, USB, BT, BLE, socket and VDI socket) for VCI channels and
 * keeps one tracked channel per type. Registered listeners are told when a type's channel appears
 * or disappears. Scheduled detection runs as messages posted through postDetectWork, and
 * handleMessage performs one pass over the supported types under a static lock. A BT-capable
 * detector posts its own next pass only while it is running and not paused. The public detectX
 * methods probe a single type on the caller's thread and feed their result through the same
 * processDetectResult bookkeeping, with the per-type probes supplied by subclasses.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class VCIDetector extends ScheduleMachine {
	private static final String TAG = "VCIDetector";

	/**
	 * handleMessage increments the counter on each pass that skips the probe and probes once the
	 * counter has reached 5, then resets it to 0; starting from 0, passes one to five raise it to
	 * 5 and pass six probes.
	 */
	private static final int TTY_DETECT_CYCLES = 5;// tty detect is only
	// performed after this
	// many skipped ticks
	private static final int CONTINUE_DETECT_TIMES_WHEN_VCI_NOT_FOUND = 3;
	/**
	 * This lock is static, so handleMessage passes are serialized across every VCIDetector
	 * instance in the process, not only within this one.
	 */
	private static final Object lockObj = new Object();

	private Context context;
	/**
	 * Holds IVCIChannel.CHANNEL_TYPE_* flags; each isXSupport test requires all bits of its flag
	 * to be set, and addSupportPort can only OR bits in, never clear them.
	 */
	private int watchingPorts;
	/**
	 * Keyed by channel-type flag and read with a plain get, so a type with no entry hands null to
	 * its probe.
	 */
	private Map<Integer, String> portParams;
	private AtomicBoolean paused;
	private Object listenerSyncroot;
	private List<IVCIDetectorEventListener> listeners;
	/**
	 * processDetectResult adds a channel only when no channel of the same type is tracked, which
	 * keeps at most one entry per type on that path.
	 */
	private List<VCIChannelImpl> availableChannels;
	/**
	 * getAvailableChannels clears and refills this same instance on every call and returns it.
	 */
	private List<VCIChannelImpl> availableChannelsCopy;
	private Object availableChannelSyncroot;
	/**
	 * True while handleMessage runs a pass; startDetect, startDetectImmediately and
	 * waitForDetectingComplete read or poll it.
	 */
	private AtomicBoolean detecting;
	/**
	 * Incremented at the start of every pass; the deprecated startDetectImmediately waits for its
	 * value to change.
	 */
	private final AtomicInteger detectPasses = new AtomicInteger(0);

	private AtomicInteger ttyDetectCycles;
	private AtomicBoolean ttyDetectCompleted;
	/**
	 * Raised for the duration of each on-demand detect; while it is set, the USB, socket and VDI
	 * requests return null and handleMessage skips its BT and BLE probes.
	 */
	private AtomicBoolean ttyDetectRequested;
	/**
	 * Counts consecutive passes without a BT/BLE hit and chooses the 5 s or 20 s reschedule delay.
	 */
	private AtomicInteger detectTimesWhenVCINotFound;
	private Timer mTimer; // 定时器
	protected VCIDetector(Context context, int watchPorts) {
		super(TAG);
		this.context = context;
		this.watchingPorts = watchPorts;
		this.portParams = new HashMap<>();
		this.paused = new AtomicBoolean(false);
		this.listeners = new ArrayList<>();
		this.listenerSyncroot = new Object();
		this.availableChannels = new ArrayList<>();
		this.availableChannelSyncroot = new Object();
		this.availableChannelsCopy = new ArrayList<>();
		this.detecting = new AtomicBoolean(false);
		this.ttyDetectCycles = new AtomicInteger(0);
		this.ttyDetectCompleted = new AtomicBoolean(false);
		this.ttyDetectRequested = new AtomicBoolean(false);
		this.detectTimesWhenVCINotFound = new AtomicInteger(0);
	}

	/**
	 * add support port
	 * @param port port
	 */
	protected void addSupportPort(int port) {
		this.watchingPorts = this.watchingPorts | port;
	}

	public boolean isTtySupport() {
		return (watchingPorts & IVCIChannel.CHANNEL_TYPE_TTY) == IVCIChannel.CHANNEL_TYPE_TTY;
	}

	public boolean isBTSupport() {
		return (watchingPorts & IVCIChannel.CHANNEL_TYPE_BT) == IVCIChannel.CHANNEL_TYPE_BT;
	}

	public boolean isBLESupport() {
		return (watchingPorts & IVCIChannel.CHANNEL_TYPE_BLE) == IVCIChannel.CHANNEL_TYPE_BLE;
	}

	public boolean isUSBSupport() {
		return (watchingPorts & IVCIChannel.CHANNEL_TYPE_USB) == IVCIChannel.CHANNEL_TYPE_USB;
	}
	public boolean isSockSupport() {
		return (watchingPorts & IVCIChannel.CHANNEL_TYPE_SOCKET) == IVCIChannel.CHANNEL_TYPE_SOCKET;
	}
	public boolean isVDISockSupport() {
		return (watchingPorts & IVCIChannel.CHANNEL_TYPE_VDISOCK) == IVCIChannel.CHANNEL_TYPE_VDISOCK;
	}
	public synchronized void setPortParameter(int port, String param) {
		this.portParams.put(port, param);
	}

	public synchronized String getPortParameter(int port) {
		// With the containsKey guard, a port with no entry returns null, the same as a port mapped
		// to null.
		if (this.portParams.containsKey(port))
			return this.portParams.get(port);
		else
			return null;
	}

	/**
	 * Drops channels that report closed at the moment of the call; a caller still holding an
	 * earlier result sees that list cleared and refilled.
	 */
	public List<VCIChannelImpl> getAvailableChannels() {
		synchronized (availableChannelSyncroot) {
			availableChannelsCopy.clear();
			if (availableChannels.size() > 0) {
				for (VCIChannelImpl channel : availableChannels)
					if (channel.isOpened())
						availableChannelsCopy.add(channel);
			}
		}

		return availableChannelsCopy;
	}

	public void addEventListener(IVCIDetectorEventListener listener) {
		synchronized (listenerSyncroot) {
			// The contains check registers a listener at most once, as judged by equals.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeEventListener(IVCIDetectorEventListener listener) {
		synchronized (listenerSyncroot) {
			if (listeners.contains(listener))
				listeners.remove(listener);
		}
	}

	/**
	 * Listeners receive the live availableChannels field; an exception from one listener is
	 * printed and the remaining listeners are still called.
	 */
	private void triggerVCIAttachedEvent(int vciType) {
		synchronized (listenerSyncroot) {
			for (IVCIDetectorEventListener listener : listeners) {
				try {
					listener.onVCIAttached(vciType, availableChannels);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void triggerVCIDetachedEvent(int vciType) {
		synchronized (listenerSyncroot) {
			for (IVCIDetectorEventListener listener : listeners) {
				try {
					listener.onVCIDetached(vciType, availableChannels);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Probes TTY on the caller's thread without checking the running or paused state, and unlike
	 * the other on-demand detects it does not return early when the request flag is already set.
	 */
	public VCIChannelImpl detectTty() {
		ttyDetectRequested.set(true);

		VCIChannelImpl channel = doTtyDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_TTY));
		ttyDetectRequested.set(false);

		this.processDetectResult(channel, IVCIChannel.CHANNEL_TYPE_TTY);

		return channel;
	}

	/**
	 * detect usb
	 */
	public VCIChannelImpl detectUsb() {
		return detectUsb(true);
	}

	/**
	 * detect usb
	 *
	 * @param needInitVci 是否需要初始化vci
	 */
	public VCIChannelImpl detectUsb(boolean needInitVci) {
		// Returns null immediately, without waiting, when another on-demand detect has raised the
		// shared request flag.
		if (ttyDetectRequested.get())
			return null;

		ttyDetectRequested.set(true);

		VCIChannelImpl channel = doUSBDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_USB), needInitVci);
		ttyDetectRequested.set(false);

		this.processDetectResult(channel, IVCIChannel.CHANNEL_TYPE_USB);

		return channel;
	}

	/**
	 * 扩展新的socket方式
	 */
	public VCIChannelImpl detectSocketEX() {
		if (ttyDetectRequested.get())
			return null;

		ttyDetectRequested.set(true);

		VCIChannelImpl channel = doSockDetectEx(this.portParams.get(IVCIChannel.CHANNEL_TYPE_SOCKET));
		ttyDetectRequested.set(false);

		this.processDetectResult(channel, IVCIChannel.CHANNEL_TYPE_SOCKET);

		return channel;
	}

	/**
	 * VDI-socket
	 */
	public VCIChannelImpl detectVDISocket() {
		if (ttyDetectRequested.get())
			return null;

		ttyDetectRequested.set(true);

		VCIChannelImpl channel = doVDISockDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_VDISOCK));
		ttyDetectRequested.set(false);

		this.processDetectResult(channel, IVCIChannel.CHANNEL_TYPE_VDISOCK);

		return channel;
	}

	/**
	 * detect bt once, after the running detection has completed
	 */
	public synchronized VCIChannelImpl detectBt() {
		if (!isRunning())
			return null;
		if (paused.get()){
		    return null;
        }

		Log.d(TAG, "start detect bt once...");
		waitForDetectingComplete();

		if (isBTSupport()) {
			Log.d(TAG, "do bt vci detect for once request...");
			VCIChannelImpl bt = doBTDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_BT));
			this.processDetectResult(bt, IVCIChannel.CHANNEL_TYPE_BT);

			return bt;
		}

		return null;
	}

	/**
	 * Same as detectBt except that it also probes while the detector is paused; it still returns
	 * null when the machine is not running.
	 */
	public synchronized VCIChannelImpl detectBtforce() {
		if (!isRunning())
			return null;

		Log.d(TAG, "start detect bt once...");
		waitForDetectingComplete();

		if (isBTSupport()) {
			Log.d(TAG, "do bt vci detect for once request...");
			VCIChannelImpl bt = doBTDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_BT));
			this.processDetectResult(bt, IVCIChannel.CHANNEL_TYPE_BT);

			return bt;
		}

		return null;
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();

		// These resets make a restarted detector begin with a fresh tty counter, an unpaused state
		// and a zero BT miss count.
		ttyDetectCycles.set(0);
		paused.set(false);
		detectTimesWhenVCINotFound.set(0);

		/*
		 * receive the bluetooth connected event
		 */
		if (this.isBTSupport()) {
			// The receiver is created and registered only when BT is in the mask at start time.
			this.broadcastReceiver = new InternalBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			this.context.registerReceiver(this.broadcastReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Every tracked channel is closed and the list emptied without any detached event being
		// fired.
		synchronized (availableChannelSyncroot) {
			for (VCIChannelImpl channelImpl : availableChannels) {
				if (channelImpl != null)
					channelImpl.close();
			}
			availableChannels.clear();
		}

		if (this.isBTSupport()) {
			// The null check covers a stop where BT is in the mask but no receiver was ever
			// created.
			if (broadcastReceiver != null)
				this.context.unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * Each ACL_CONNECTED broadcast calls bluetoothAvailable, which requests an immediate pass.
	 */
	class InternalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "android.bluetooth.device.action.ACL_CONNECTED":
					bluetoothAvailable();
					break;
			}
		}
	}

	private InternalBroadcastReceiver broadcastReceiver;

	@Deprecated
	public void startDetectImmediately() {
		if (detecting.get())
			return;

		int passes = detectPasses.get();
		if (!isRunning() || paused.get() || !postDetectWork(0))
			return;
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> startDetectImmediately");
		while (detectPasses.get() == passes && isRunning()) {
		}
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>  end startDetectImmediately");
	}

	public void startDetectImmediately(long timeOut) {
		startDetectImmediately(timeOut, false);
	}

	/**
	 * Spins until a pass reports detecting or timeOut ms elapse; for example, a timeOut of 0
	 * breaks on the first check unless a pass has already started, and if startDetect posted
	 * nothing the loop waits out the full timeout.
	 */
	public void startDetectImmediately(long timeOut, boolean force) {
		if (detecting.get())
			return;
		startDetect(0, force);
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> startDetectImmediately");
		long beginTime = System.currentTimeMillis();
		while (!detecting.get()) { // 一旦开始检测就退出
			if (System.currentTimeMillis() - beginTime >= timeOut)
				break;
		}
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>  end startDetectImmediately");
	}

	public void startDetect(int delayMillis, boolean force) {
		if (delayMillis < 0)
			delayMillis = 0;
		if (!force) {
			// Only a zero-delay request is refused while a pass runs; a delayed post is still
			// queued.
			if (delayMillis == 0 && detecting.get()) {
				Log.e(TAG, "startDetect>>>>>>>>>>>>>>>detecting=" + detecting.get());
				return;
			}
			if (!isRunning() ||
					paused.get()){
				Log.e(TAG, "startDetect>>>>>>>>>>>>>>>isRunning=" + isRunning() + ",paused=" + paused.get());
				return;
			}
		}
		else {
		    // paused becomes !force, which is false here, so a forced start also unpauses the
		    // detector and skips the running check.
		    paused.set(!force);
		}

		postDetectWork(delayMillis);
	}

	public void startDetect() {
        if (!isRunning() ||
                paused.get())
            return;
		// The default delay is 5000 ms; startDetect(int) repeats the running and paused check.
		this.startDetect(5000);
	}

	public void startDetect(int delayMillis) {
		if (delayMillis < 0)
			delayMillis = 0;
		if (delayMillis == 0 && detecting.get())
			return;
        if (!isRunning() ||
                paused.get())
            return;
		this.postDetectWork(delayMillis);
	}

	/**
	 * do detect work,it is a handler thread, be careful the blocking time
	 */
	@Override
	protected void handleMessage(Message msg) {
		// One pass ignores the message contents. It probes TTY every sixth pass, then USB, BT,
		// BLE, VDI socket and socket in that order, re-checking running and paused before each,
		// and finally decides whether to schedule the next pass.
		synchronized (lockObj) {
			detecting.set(true);
			detectPasses.incrementAndGet();
			boolean available = false;

			// 只检测tty
			if (!isRunning() ||
					paused.get()) {
				// When the detector is stopped or paused, no probe runs; a raised request flag is
				// cleared and ttyDetectCompleted is set instead.
				if (this.ttyDetectRequested.get()) {
					this.ttyDetectRequested.set(false);
					this.ttyDetectCompleted.set(true);
				}
			} else {
				if (this.isTtySupport()) {
					if (ttyDetectCycles.get() >= TTY_DETECT_CYCLES) {
						Log.d(TAG, "do tty vci detect...");

						ttyDetectCycles.set(0);
						processDetectResult(doTtyDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_TTY)), IVCIChannel.CHANNEL_TYPE_TTY);

						Log.d(TAG, "do tty vci detect end...");
					} else
						ttyDetectCycles.incrementAndGet();
				}
			}

			if (this.isRunning() && !this.paused.get() && this.isUSBSupport()) {
				// A true result only fires an attached event and does not go through
				// processDetectResult, so availableChannels is unchanged by this check.
				if (this.doCheckUSB())
					this.triggerVCIAttachedEvent(IVCIChannel.CHANNEL_TYPE_USB);
			}

			if (this.isRunning() && !this.paused.get()) {
				if (this.isBTSupport()) {
					// While an on-demand request holds the flag, the BT probe is skipped and
					// available stays false, which counts as a miss below.
					if (!this.ttyDetectRequested.get()) {
						Log.d(TAG, "do bt vci detect...");

						VCIChannelImpl bt = doBTDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_BT));
						this.processDetectResult(bt, IVCIChannel.CHANNEL_TYPE_BT);

						available = bt != null;

						Log.d(TAG, "do bt vci detect end...");
					} else
						Log.d(TAG, "there is a tty detect request,bt detect delayed.");
				}

				if (this.isRunning() && !this.paused.get() && this.isBLESupport()) {
					if (!this.ttyDetectRequested.get()) {
						Log.d(TAG, "do ble vci detect...");

						VCIChannelImpl bt = doBLEDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_BLE));
						this.processDetectResult(bt, IVCIChannel.CHANNEL_TYPE_BLE);

						// The BLE result overwrites available, so when both BT and BLE are
						// supported the reschedule below follows the BLE probe.
						available = bt != null;

						Log.d(TAG, "do bt vci detect end...");
					} else
						Log.d(TAG, "there is a tty detect request,bt detect delayed.");
				}

			}

			if (this.isRunning() && !this.paused.get() && this.isVDISockSupport()) {
				VCIChannelImpl sock = doVDISockDetect(this.portParams.get(IVCIChannel.CHANNEL_TYPE_VDISOCK));
				this.processDetectResult(sock, IVCIChannel.CHANNEL_TYPE_VDISOCK);
			}

			if (this.isRunning() && !this.paused.get() && this.isSockSupport()) {
				VCIChannelImpl sock = doSockDetectEx(this.portParams.get(IVCIChannel.CHANNEL_TYPE_SOCKET));
				this.processDetectResult(sock, IVCIChannel.CHANNEL_TYPE_SOCKET);
			}

			// Cleared before rescheduling so that waitForDetectingComplete and
			// startDetectImmediately(long) are released while the static lock is still held.
			detecting.set(false);

			// Only a BT-capable detector reschedules itself; without BT, a pass runs only when
			// something else posts one.
			if (this.isRunning() && !this.paused.get() && this.isBTSupport()) {
				// whether to continue detect if no vci is attached
				if (available) {
					Log.d(TAG, "bt vci available.");
					detectTimesWhenVCINotFound.set(0);
				} else {
					Log.d(TAG, "bt vci not available.");
					detectTimesWhenVCINotFound.incrementAndGet();
					// Example: after the first and second misses the next pass is posted after 5
					// s; from the third miss on the count stays at 3 or more, so each further miss
					// waits 20 s until a hit resets it to 0.
					if (detectTimesWhenVCINotFound.get() < CONTINUE_DETECT_TIMES_WHEN_VCI_NOT_FOUND) {
						Log.d(TAG, "continue detect.");
						postDetectWork(5 * 1000);
					} else {
						Log.d(TAG, "no bt vci found after detect "
								+ CONTINUE_DETECT_TIMES_WHEN_VCI_NOT_FOUND
								+ " times,detection will continue after 20s.");
						postDetectWork(20 * 1000);
					}
				}
			}
		}
	}

	/**
	 * 处理探测结果, 该类型的通道原来可能存在也可能不存在
	 */
	private void processDetectResult(VCIChannelImpl vciChannel, int vciType) {
		// First drops a tracked channel of this type that reports closed and fires a detached
		// event. A non-null result is then added with an attached event only if no channel of the
		// type remains; a null result removes any remaining one with a detached event. For
		// example, if BT is tracked and open and the probe returns another BT object, nothing
		// changes and the tracked one is kept. Listeners run while availableChannelSyncroot is
		// held.
		VCIChannelImpl channel = null;
		synchronized (availableChannelSyncroot) {
			channel = this.findAvailableChannelInContains(vciType);
			// 原来不为空，检查channel状态
			if (channel != null && !channel.isOpened()) {
				Log.d(TAG, "vci channel " + channel.getName() + " is closed,it will be removed.");
				availableChannels.remove(channel);
				triggerVCIDetachedEvent(vciType);
			}

			if (vciChannel != null) { // 探测到
				// 并且原来没有，新增
				if (findAvailableChannelInContains(vciType) == null) {
					Log.d(TAG, "vci channel " + vciChannel.getName() + " is prepared,it will be added.");
					availableChannels.add(vciChannel);
					triggerVCIAttachedEvent(vciType);
				}
			} else { // 探测失败
				// 原来存在，remove
				if (findAvailableChannelInContains(vciType) != null) {
					Log.d(TAG, "vci channel is closed,it will be removed.");
					removeAvailableChannelContainsInLockContext(vciType);
					triggerVCIDetachedEvent(vciType);
				}
			}
		}
	}

	public void pause() {
        if (!isRunning())
            return;
		// Passes already queued still run, but while paused they probe nothing and post no
		// follow-up, so the cycle stops until resume.
		paused.set(true);
	}

	public void resume() {
        if (!isRunning())
            return;
		paused.set(false);
		// Resuming restarts the cycle with a pass 1000 ms later.
		postDetectWork(1000);
	}

	public void resumeImmediately() {
        if (!isRunning())
            return;
		paused.set(false);
		postDetectWork(0);
	}

	public void waitForDetectingComplete() {
		Log.e(TAG, ">>>>>>>>>>>>>>start waitForDetectingComplete.................");
		// Busy-waits on the calling thread, with no timeout or sleep, until the running pass
		// clears detecting.
		while (detecting.get()) {
		}
		Log.e(TAG, ">>>>>>>>>>>>>>end waitForDetectingComplete.................");
	}

	/**
	 * Closes and untracks this specific channel without firing a detached event; a channel that is
	 * already closed is still removed from the list.
	 */
	public void closeChannel(VCIChannelImpl channel) {
		if (channel == null) {
			return;
		}
		if (channel.isOpened()) {
			channel.close();
		}
		synchronized (availableChannelSyncroot) {
			availableChannels.remove(channel);
		}
	}

	/**
	 * Returns false when the schedule handler is unavailable or sending throws, and otherwise the
	 * handler's send result; each call enqueues one more message, so repeated calls can queue
	 * several passes.
	 */
	protected boolean postDetectWork(int delayMills) {
		try {
			Handler handler = getScheduleHandlerIfAvailable();
			if (handler == null)
				return false;

			return handler.sendEmptyMessageDelayed(1987, (delayMills < 0 ? 0 : delayMills));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the first tracked channel whose type equals vciType exactly, or null; every caller
	 * holds availableChannelSyncroot.
	 */
	private VCIChannelImpl findAvailableChannelInContains(int vciType) {
		VCIChannelImpl remAvail = null;
		for (VCIChannelImpl channel : availableChannels) {
			if (channel.getChannelType() == vciType) {
				remAvail = channel;
				break;
			}
		}
		return remAvail;
	}

	/**
	 * Returns true whenever a channel of the type is tracked, whether or not it was removed; only
	 * a closed one is removed.
	 */
	private boolean removeUnavailableChannel(int vciType) {
		VCIChannelImpl remAvail = null;
		for (VCIChannelImpl channel : availableChannels) {
			if (channel.getChannelType() == vciType) {
				remAvail = channel;
				break;
			}
		}

		if (remAvail != null && !remAvail.isOpened()) {
			availableChannels.remove(remAvail);
		}

		return remAvail != null;
	}

	/**
	 * The caller must hold availableChannelSyncroot, as processDetectResult does; only the first
	 * channel of the type is removed.
	 */
	private void removeAvailableChannelContainsInLockContext(int vciType) {
		VCIChannelImpl remAvail = null;
		for (VCIChannelImpl channel : availableChannels) {
			if (channel.getChannelType() == vciType) {
				remAvail = channel;
				break;
			}
		}

		if (remAvail != null) {
			availableChannels.remove(remAvail);
		}
	}

	/**
	 * Returns whether a channel of the type was tracked; that channel is closed if open and
	 * untracked, with no detached event fired.
	 */
	private boolean closeChannelIfNecessary(int vciType) {
		VCIChannelImpl remAvail = null;
		synchronized (availableChannelSyncroot) {
			for (VCIChannelImpl channel : availableChannels) {
				if (channel.getChannelType() == vciType) {
					remAvail = channel;
					break;
				}
			}
			if (remAvail != null) {
				if (remAvail.isOpened()) {
					remAvail.close();
				}
				availableChannels.remove(remAvail);
			}
		}
		return remAvail != null;
	}

	protected void bluetoothAvailable() {
			// Runs on the thread that delivers the broadcast and, through the deprecated
			// startDetectImmediately, spins there until the posted pass starts.
			if (!isRunning() ||
					paused.get())
				return;

			Log.d(TAG, "system detect bt available,detect it if vci...");
			startDetectImmediately();
		}

	/**
	 * Unlike bluetoothAvailable, it proceeds while paused and drops the BT channel; the pass
	 * request that follows then returns early because the detector is paused.
	 */
	private void bluetoothDisconnect(String address) {
		if (!isRunning())
			return;

		Log.d(TAG, "system detect bt disconnect,detect it if vci...");

		// remove bluetooth
		this.closeChannelIfNecessary(IVCIChannel.CHANNEL_TYPE_BT);

		startDetectImmediately();
	}

	/**
	 * 通知监听者vci已断开
	 */
	public void vciDetached(int vciType) {
		synchronized (listenerSyncroot) {
			for (IVCIDetectorEventListener listener : listeners) {
				try {
					listener.onVCIDetached(vciType, availableChannels);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each probe returns the channel it found or null; processDetectResult treats null as absent
	 * and removes any tracked channel of that type.
	 */
	protected abstract VCIChannelImpl doBTDetect(String btDevAddress);

	protected abstract VCIChannelImpl doBLEDetect(String btDevAddress);

	protected abstract VCIChannelImpl doTtyDetect(String portParameter);

	protected abstract VCIChannelImpl doUSBDetect(String portParameter);

	protected abstract VCIChannelImpl doUSBDetect(String portParameter, boolean needInitVci);

	/**
	 * A true result makes handleMessage fire a USB attached event directly.
	 */
	protected abstract boolean doCheckUSB();

	protected abstract VCIChannelImpl doSockDetectEx(String portParameter);

	protected abstract VCIChannelImpl doVDISockDetect(String portParameter);

	/**
	 * Both callbacks are invoked while listenerSyncroot is held, and from processDetectResult also
	 * while availableChannelSyncroot is held.
	 */
	public interface IVCIDetectorEventListener {
		void onVCIAttached(int vciType, List<VCIChannelImpl> availableChannels);

		void onVCIDetached(int vciType, List<VCIChannelImpl> availableChannels);
	}
}
