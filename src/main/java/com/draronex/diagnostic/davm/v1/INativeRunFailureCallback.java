/*
 * Declares one no-argument hook, onRunFailed, for implementers told a run failed.
 */
package com.draronex.diagnostic.davm.v1;

public interface INativeRunFailureCallback {
    void onRunFailed();
}
