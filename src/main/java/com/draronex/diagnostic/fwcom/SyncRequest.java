/*
 * A one-shot request whose result can arrive on another thread. sync() runs the handler, then
 * blocks on a lock condition until setResult signals or the timeout passes. Each request registers
 * itself by id in the static CONTAINER when built, so a responder can find it with CONTAINER.get.
 * It is removed once it reaches any final state: result, cancel, error or timeout. The failed,
 * timeout and canceled flags are reset by each final-state method, so the last call decides the
 * outcome.
 */
package com.draronex.diagnostic.fwcom;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SyncRequest<TResult> {

    @FunctionalInterface
    public interface Handler<TResult> {
        void handleRequest(SyncRequest<TResult> request);
    }

    private TResult result;
    private String id;
    private volatile boolean failed;
    private volatile boolean timeout;
    private volatile boolean canceled;
    private volatile boolean completed;
    private Exception cause;
    private Handler<TResult> handler;
    /**
     * Package-private lock and condition pair that setResult signals and sync() waits on.
     */
    ReentrantLock lock;
    Condition condition;
    private HashMap<String, Object> parameters;

    public static final class SyncRequestContainer {

        /**
         * Holds only pending requests, keyed by id. ConcurrentHashMap rejects null keys, so a null
         * id throws.
         */
        private ConcurrentHashMap<String, SyncRequest<?>> requests;

        SyncRequestContainer() {
            this.requests = new ConcurrentHashMap<String, SyncRequest<?>>();
        }

        @SuppressWarnings("unchecked")
        public <T> SyncRequest<T> get(String id) {
            // An unknown or already completed id returns null. The cast is unchecked, so the
            // caller's T must match the request's real result type.
            if (!this.requests.containsKey(id)) {
                return null; // non-exists
            }

            return (SyncRequest<T>) this.requests.get(id);
        }

        <T> void put(SyncRequest<T> request) {
            // The first request registered under an id wins. A later request with the same id is
            // not stored, and get returns the earlier one.
            if (this.requests.containsKey(request.id)) {
                return; // exists
            }

            this.requests.put(request.id, request);
        }

        void remove(String id) {
            if (!this.requests.containsKey(id)) {
                return;
            }

            this.requests.remove(id);
        }

    }

    /**
     * Shared by the whole process, so ids must be unique across all live requests.
     */
    public static final SyncRequestContainer CONTAINER = new SyncRequestContainer();

    public SyncRequest(Handler<TResult> handler, String id) {
        this.id = id;
        this.failed = false;
        this.timeout = false;
        this.canceled = false;
        this.completed = false;
        this.cause = null;
        this.handler = handler;
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        this.parameters = new HashMap<String, Object>();
        CONTAINER.put(this);
    }

    public TResult getResult() {
        return this.result;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public boolean isTimeout() {
        return this.timeout;
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isSuccess() {
        // A request is a success only when it was completed through setResult. After cancel, error
        // or timeout, isSuccess is false even though isCompleted is true.
        return this.completed && !this.canceled && !this.timeout && !this.failed;
    }

    void setCompleted() {
        this.completed = true;
        // Removal on completion keeps CONTAINER limited to requests still waiting for an answer.
        CONTAINER.remove(this.id);
    }

    public Exception getCause() {
        return this.cause;
    }

    public void setResult(TResult data) {
        // lock is created with the request, so setResult always runs under it.
        if (this.lock != null) {
            this.lock.lock();
        }

        try {
            this.result = data;
            this.failed = false;
            this.timeout = false;
            this.canceled = false;
            // completed is set while holding the same lock that sync() holds when it checks it, so
            // a result arriving between that check and await is not missed.
            this.setCompleted();

            // Wakes the thread waiting in sync(), if any.
            if (this.condition != null) {
                this.condition.signalAll();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (this.lock != null) {
                this.lock.unlock();
            }
        }
    }

    /**
     * Unlike setResult, cancel, error and timeout take no lock and do not signal, so a thread
     * blocked in sync() keeps waiting until its timeout runs out.
     */
    public void cancel() {
        this.failed = false;
        this.timeout = false;
        this.canceled = true;
        this.setCompleted();
    }

    public void error(Exception ex) {
        this.failed = true;
        this.timeout = false;
        this.canceled = false;
        this.cause = ex;
        this.setCompleted();
    }

    public void timeout() {
        this.failed = false;
        this.timeout = true;
        this.canceled = false;
        this.setCompleted();
    }

    /**
     * Returns this so several parameters can be chained onto one request.
     */
    public SyncRequest<TResult> addParameter(String name, Object value) {
        this.parameters.put(name, value);
        return this;
    }

    public SyncRequest<TResult> removeParameter(String name) {
        this.parameters.remove(name);
        return this;
    }

    /**
     * Returns null both for an absent name and for a name stored with a null value.
     */
    public Object getParameter(String name) {
        if (this.parameters.containsKey(name)) {
            return this.parameters.get(name);
        }

        return null;
    }

    public void sync(int timeout) {
        if (this.handler == null) {
            return;
        }

        // The handler runs on the caller's thread. If it completes the request directly, sync
        // returns without waiting.
        this.handler.handleRequest(this);
        if (this.isCompleted()) {
            return; // completed
        }

        if (this.lock == null) {
            this.lock = new ReentrantLock();
        }

        if (this.condition == null) {
            this.condition = this.lock.newCondition();
        }

        this.lock.lock();
        try {
            // Rechecked under the lock in case the result arrived after the check above.
            if (!this.isCompleted()) {
                // A single wait of up to timeout ms; 3000 waits at most 3 s. If that time passes
                // with no result, sync returns with the request neither completed nor removed, so
                // callers check isCompleted.
                this.condition.await(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // An interrupted wait marks the request as timed out, which also removes it from
            // CONTAINER.
            this.timeout();
        } catch (Exception ex) {
            ex.printStackTrace();
            this.error(ex);
        } finally {
            this.lock.unlock();
        }
    }
}
