package com.draronex.diagnostic.fwcom.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

/**
 * System DNS look-up bounded by a timeout. The system resolver can block far longer than the
 * connect timeout, so the look-up runs on its own thread and is abandoned once the time is up.
 */
public class XDns implements Dns {

    private final long timeoutSec;

    /**
     * @param timeoutSec look-up timeout in seconds; 0 or less waits as long as the resolver does
     */
    public XDns(long timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        if (timeoutSec <= 0) {
            return Dns.SYSTEM.lookup(hostname);
        }
        FutureTask<List<InetAddress>> task = new FutureTask<>(() -> Arrays.asList(InetAddress.getAllByName(hostname)));
        Thread thread = new Thread(task, "XDns-" + hostname);
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(timeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            throw new UnknownHostException("DNS lookup of " + hostname + " timed out after " + timeoutSec + "s");
        } catch (InterruptedException e) {
            task.cancel(true);
            Thread.currentThread().interrupt();
            throw new UnknownHostException("DNS lookup of " + hostname + " interrupted");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            }
            UnknownHostException unknownHostException = new UnknownHostException("DNS lookup of " + hostname + " failed");
            unknownHostException.initCause(e.getCause());
            throw unknownHostException;
        }
    }
}
