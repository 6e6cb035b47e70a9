package com.draronex.diagnostic.fwcom;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition and a user state, for a thread that waits for another thread's
 * result: the waiter takes the lock, waits, reads the state and unlocks; the other thread takes
 * the lock, sets the state, calls signAll and unlocks.
 */
public class SyncObject {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private volatile Object userState;

    /**
     * Takes the lock if it is free (or already held by this thread); never blocks.
     */
    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Waits, holding the lock, until signAll or the timeout; the lock is given up while waiting
     * and held again on return. True when signalled, false on timeout. This overload of
     * Object.wait is the one a call such as wait(120000) with an int argument resolves to.
     */
    public boolean wait(int timeoutMillis) throws InterruptedException {
        return condition.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Wakes every waiting thread; the caller must hold the lock.
     */
    public void signAll() {
        condition.signalAll();
    }

    public Object getUserState() {
        return userState;
    }

    public void setUserState(Object userState) {
        this.userState = userState;
    }
}
