/*
 * Receiver for messages going to the front end: either a whole DiagnosticMessage, or two ints with
 * raw bytes.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.DiagnosticMessage;

public interface IDiagnosticToFrontEndCallback {

    void onDiagnosticMessageArrived(DiagnosticMessage diagnosticMessage);
    void onDiagnosticUserMessageArrived(int ptType, int rep, byte[] data);
}
