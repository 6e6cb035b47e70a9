package com.draronex.diagnostic.fwcom;

/**
 * Lifecycle contract: start reports success as a boolean, stop ends the run, and isRunning reports
 * the current state.
 */
public interface IMachine {
    public boolean start();

    public void stop();

    boolean isRunning();
}
