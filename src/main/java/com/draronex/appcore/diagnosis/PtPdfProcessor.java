/*
 * Opens a PDF named in a DAVM message and answers the DAVM whether or not the file could be shown.
 * onProcess reads one UTF-8 C string from the body as the file path and asks the platform to open
 * it as application/pdf. If that fails, it sends the front end a PdfMessage with a reader download
 * address under code 23. The dummy path reuses onProcess, and user input is never consumed.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PdfMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtPdfProcessor extends DiagnosisProcessor
{
    
    protected PtPdfProcessor(ProcessorContext proccessorContext, int ptType)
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

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message,
            DAVMNotification davmNotification)
    {
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // A parse failure or an exception while opening is only printed, so the reply to the DAVM
        // below still goes out.
        try
        {
            String filePath = finder.nextCString("UTF-8");
            // When openDocument reports false, the front end gets code 23 with the download
            // address set in the message.
            if (!MiscUtils.openDocument(filePath, "application/pdf", getContext().getContext()))
            {
                PdfMessage msg = new PdfMessage();
                msg.pdfReaderUrl = "http://downloads.example/misc/AdobePDFReader.apk";
                sendDiagnosisMessageToFrontEnd(JSON.toJSONString(msg), 23);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // 往DAVM回一个消息响应。
        sendSharedMessageToDAVM(message);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage message,
            DummyDAVMNotification dummyDAVMNotification)
    {
        // Passing nulls works because onProcess never reads the client or the notification.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input)
    {
        return false;
    }

}
