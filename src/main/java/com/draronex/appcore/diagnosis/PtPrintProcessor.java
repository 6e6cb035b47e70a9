/*
 * Does nothing with its page type: every lifecycle and processing hook is empty, so a DAVM message
 * of this type is neither shown on the front end nor answered here, and user input is never
 * consumed.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtPrintProcessor extends DiagnosisProcessor
{
    protected PtPrintProcessor(ProcessorContext proccessorContext, int ptType)
    {
        super(proccessorContext, ptType);
    }

    @Override
    protected void onEnter(int fromPtType)
    {

    }

    @Override
    protected void onExit(int toPtType)
    {
    }

    /**
     * No body is parsed here and nothing is sent to the front end or the DAVM.
     */
    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message,
            DAVMNotification davmNotification)
    {

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage message,
            DummyDAVMNotification dummyDAVMNotification)
    {
        // The dummy path forwards to the empty onProcess, so it has no effect either.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input)
    {
        // Returning false reports every input as not handled.
        return false;
    }

}
