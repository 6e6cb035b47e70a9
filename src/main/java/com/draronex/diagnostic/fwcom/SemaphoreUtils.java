/*
 * Process-wide single-permit fair lock: getInstance lazily creates one shared instance, and
 * callers bracket their work with tryAcquire and release.
 */
package com.draronex.diagnostic.fwcom;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SemaphoreUtils {

	private Semaphore sem = null;
	private static SemaphoreUtils mInstance = null;
	
	private SemaphoreUtils(){
		 sem = new Semaphore(1, true);
	}
	public static synchronized SemaphoreUtils getInstance(){
		if (mInstance == null) {
			mInstance = new SemaphoreUtils();
		}
		return mInstance;
	}
	
	public boolean tryAcquire() {
		if (sem != null) {
			return sem.tryAcquire();
		}else {
			return false;
		}
	}

	public boolean tryAcquire(int time, TimeUnit unit) {
		if (sem != null) {
			try {
				return sem.tryAcquire(time, unit);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}else {
			return false;
		}
	}

	public void release() {
		if (sem != null) {
			// Taking any free permit before releasing keeps the count at one, so a release without
			// a prior acquire does not raise it to two.
			sem.tryAcquire();
			sem.release();
		}
	}
}
