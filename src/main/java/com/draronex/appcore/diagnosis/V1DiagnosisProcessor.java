/*
 * Routes each diagnosis message to a per-page processor, chosen by the type number in the
 * message's fixed header, and keeps one of those processors current. When the type changes, the
 * old processor is exited with the new type and the new one is entered with the old type. User
 * input goes to the current processor or waits in a single pending slot. A pending input is
 * replayed on a later matching message. The real and dummy service paths follow the same steps.
 * Data stream recording and export are also started and stopped here, with the recorder and
 * exporter stored on the shared context.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.appcore.datastreamplay.DataStreamExporter;
import com.draronex.appcore.datastreamplay.DataStreamRecorder;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Diagnosis protocol version 1 processor.
 */

public class V1DiagnosisProcessor extends DiagnosisProcessor {

    private static final String TAG = "V1DiagProcessor";

    /**
     * Table from type number to processor, filled once in createProcessors; onAppRun and onAppExit
     * visit every value in it.
     */
    private Map<Integer, DiagnosisProcessor> processors;
    /**
     * Processor that handled the last dispatched message; null until the first known type arrives,
     * and switched only by onProcess and onProcessDummy.
     */
    private DiagnosisProcessor currentProcessor;

    /**
     * Holds at most one pending input, and a newer one overwrites it. It is replayed before the
     * next matching message (after it, in a processor just entered) and kept until a processor's
     * userInput returns true.
     */
    private DiagnosisProcessor.UserInput delayPostUserInput;

    public V1DiagnosisProcessor(ProcessorContext context) {
        // -1987 goes to the base class in the position where each sub-processor receives its own
        // map key.
        super(context, -1987);

        createProcessors(context);
    }

    private void createProcessors(ProcessorContext context) {
        // Every value is built with the same number as its key. A type not listed here, such as 40
        // or 45, finds no processor and is dropped in onProcess.
        processors = new HashMap<>();

        // keyed by PT type
        processors.put(0, new PtStartProcessor(context, 0));
        processors.put(14, new PtEndProcessor(context, 14));

        processors.put(10, new PtCdsProcessor(context, 10));
        processors.put(2, new PtGridProcessor(context, 2));
        processors.put(1, new PtMenuProcessor(context, 1));
        processors.put(3, new PtScanProcessor(context, 3));
        processors.put(4, new PtMsgProcessor(context, 4));
        processors.put(5, new PtInputProcessor(context, 5));
        processors.put(6, new PtMultInputProcessor(context, 6));
        processors.put(7, new PtFileProcessor(context, 7));
        processors.put(8, new PtVerProcessor(context, 8));
        processors.put(9, new PtDtcProcessor(context, 9));
        processors.put(11, new PtActProcessor(context, 11));
        processors.put(12, new PtSpecProcessor(context, 12));
        processors.put(13, new PtListProcessor(context, 13));
        processors.put(15, new PtPlayProcessor(context, 15));
        processors.put(17, new PtZooProcessor(context, 17));
        processors.put(18, new PtHexProcessor(context, 18));
        processors.put(19, new PtProgProcessor(context, 19));
        processors.put(20, new PtVehicleProcessor(context, 20));
        processors.put(22, new PtHiddenProcessor(context, 22));
        processors.put(23, new PtPdfProcessor(context, 23));
        processors.put(24, new PtGraphProcessor(context, 24));
        processors.put(25, new PtCtrlProcessor(context, 25));
        processors.put(26, new PtPicProcessor(context, 26));
        processors.put(27, new PtInfoProcessor(context, 27));
        processors.put(21, new PtImmoProcessor(context, 21));
        processors.put(30, new PtTipsProcessor(context, 30));
        processors.put(31, new PtSinputProcessor(context, 31));
        processors.put(34, new PtSmartProcessor(context, 34));
        processors.put(32, new PtShelfProcessor(context, 32));
        processors.put(33, new PtFormProcessor(context, 33));

        processors.put(42, new PtFormNewProcessor(context, 42));
        processors.put(43, new PtTpmsNewProcessor(context, 43));

        processors.put(44, new PtMenuTSLProcessor(context, 44));

        processors.put(47, new PtPlannedInspectionProcessor(context, 47));

        processors.put(48, new PtPlannedDetectionMenuProcessor(context, 48));

        processors.put(16, new PtPrintProcessor(context, 16));

        processors.put(28, new PtPinProcessor(context, 28));

        processors.put(29, new PtTpmsProcessor(context, 29));

        processors.put(35, new PtTlistProcessor(context, 35));

        processors.put(36, new PtVTValueProcessor(context, 36));

        processors.put(37, new PtTopoProcessor(context, 37));

    }

    /**
     * Returns null until a message with a known type has been dispatched.
     */
    public DiagnosisProcessor getCurrentProcessor() {
        return currentProcessor;
    }

    @Override
    protected void onEnter(int lastPtType) {
        // A pending input left from before this processor was last exited is dropped, so it cannot
        // reach a new page.
        delayPostUserInput = null;
    }

    @Override
    protected void onExit(int nextPtType) {
        // Passes the exit on to the active sub-processor, which also learns the type that follows.
        if (null != currentProcessor) {
            currentProcessor.exit(nextPtType);
        }
        delayPostUserInput = null;
    }

    @Override
    public void onProcess(DAVMServiceClient serviceClient, SharedMessage sharedMessage, DAVMNotification notification) {
        // The type number selects the sub-processor; for example, type 4 goes to PtMsgProcessor
        // and type 40 has no entry.
        int ptType = sharedMessage.getHeader().getFixedHeader().getType();
        DiagnosisProcessor processor = processors.get(ptType);
        boolean entered = false;
        if (null == processor) {
            Log.d(TAG, "no processor found for " + ptType);
            // No processor will handle this message, so the context is unlocked here before
            // returning.
            getContext().unlock(65532);
            return;
        } else if (processor != currentProcessor) {
            // -1 tells the entered processor that there was no previous one.
            int lastPtType = -1;
            if (null != currentProcessor) {
                lastPtType = currentProcessor.getPtType();
                // Exit always comes before enter. For example, with PtMenuProcessor current and a
                // type 4 message arriving, the menu processor gets exit(4) and then PtMsgProcessor
                // gets enter(1).
                currentProcessor.exit(ptType);
                Log.d(TAG, "current： " + processor.getClass().getSimpleName() + ",last:" + currentProcessor.getClass().getSimpleName());
                currentProcessor = null;
            } else {
                Log.d(TAG, "first processor is " + processor.getClass().getSimpleName());
            }
            currentProcessor = processor;
            processor.enter(lastPtType);
            entered = true;
        }

        // Pending input is offered before process() so the processor sees it before handling the
        // message, except in a processor just entered: enter() has cleared the frame it answers, so
        // there it is offered after process(). A negative input type matches any message; otherwise
        // only the same type matches. If userInput refuses it, it stays pending and is retried on
        // the next message.
        if (entered) {
            processor.process(serviceClient, sharedMessage, notification);
        }
        if (null != delayPostUserInput) {
            boolean isMatch = false;
            // A pending type of 4 matches a type 4 message and stays pending on a type 1 message;
            // a pending type of -1 matches both.
            if(delayPostUserInput.getPtType() > -1 && delayPostUserInput.getPtType() != ptType) {
                isMatch = false;
            }else {
                isMatch = true;
            }
            if(isMatch) {
                // The slot is cleared only when the input is accepted, so a refused input is
                // retried on each later matching message.
                if (processor.userInput(delayPostUserInput)) {
                    delayPostUserInput = null;
                }
            }
        }
        if (!entered) {
            processor.process(serviceClient, sharedMessage, notification);
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient serviceClient, SharedMessage sharedMessage, DummyDAVMNotification notification) {
        // Mirrors onProcess step by step for the dummy client, calling processDummy instead of
        // process; a change to one path belongs in the other as well.
        int ptType = sharedMessage.getHeader().getFixedHeader().getType();
        DiagnosisProcessor processor = processors.get(ptType);
        boolean entered = false;
        if (null == processor) {
            Log.d(TAG, "no processor found for " + ptType);
            getContext().unlock(65532);
            return;
        } else if (processor != currentProcessor) {
            int lastPtType = -1;
            if (null != currentProcessor) {
                lastPtType = currentProcessor.getPtType();
                currentProcessor.exit(ptType);
                Log.d(TAG, "current： " + processor.getClass().getSimpleName() + ",last:" + currentProcessor.getClass().getSimpleName());
                currentProcessor = null;
            } else {
                Log.d(TAG, "first processor is " + processor.getClass().getSimpleName());
            }
            currentProcessor = processor;
            processor.enter(lastPtType);
            entered = true;
        }

        if (entered) {
            processor.processDummy(serviceClient, sharedMessage, notification);
        }
        if (null != delayPostUserInput) {
            boolean isMatch = false;
            if(delayPostUserInput.getPtType() > -1 && delayPostUserInput.getPtType() != ptType) {
                isMatch = false;
            }else {
                isMatch = true;
            }
            if(isMatch) {
                if (processor.userInput(delayPostUserInput)) {
                    delayPostUserInput = null;
                }
            }
        }
        if (!entered) {
            processor.processDummy(serviceClient, sharedMessage, notification);
        }
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        // Returns true whenever a processor is current, whether the input was delivered or held.
        // Returns false only when no processor has been entered yet.
        if (null != currentProcessor) {
            boolean isInputMatched = false;
            // Decides whether the input goes to the current processor now or waits in
            // delayPostUserInput; waiting overwrites any input already pending.
            if (input.getPtType() > -1) {
                if (input.getPtType() == 102
                        && currentProcessor instanceof PtCdsProcessor) {
                    // For type 102 on PtCdsProcessor the intercept result is inverted: the input
                    // is delivered only when interceptInput returns false.
                    isInputMatched = !((PtCdsProcessor) currentProcessor).interceptInput(input);
                } else if ((input.getPtType() == 101
                        && currentProcessor instanceof PtVehicleProcessor)
                        || (input.getPtType() == currentProcessor.getPtType())) {
                    // Type 101 is always delivered to PtVehicleProcessor, and a type equal to the
                    // current processor's own type is always delivered.
                    isInputMatched = true;
                } else if (currentProcessor.interceptInput(input)) {
                    // Any other type is delivered only if the current processor claims it through
                    // interceptInput.
                    isInputMatched = true;
                }
            } else {
                // A negative type is delivered to whichever processor is current.
                isInputMatched = true;
            }
            if (isInputMatched) {
                if (!currentProcessor.userInput(input)) {
                    // Refused input is kept, to be offered again by the next matching message in
                    // onProcess or onProcessDummy.
                    delayPostUserInput = input;
                }
            } else {
                delayPostUserInput = input;
            }
            return true;
        } else {
            Log.d(TAG, "current processor is null.");
            return false;
        }
    }

    @Override
    public void onAppRun(DiagnosticPackageInfo diagnosticPackageInfo) {
        // Every processor receives the package event, not only the current one; because this is a
        // HashMap, no order among them is guaranteed.
        for (DiagnosisProcessor processor : processors.values()) {
            if (null != processor) {
                processor.onAppRun(diagnosticPackageInfo);
            }
        }
    }

    @Override
    public void onAppExit(DiagnosticPackageInfo diagnosticPackageInfo) {
        // Same broadcast as onAppRun, with the same unspecified order.
        for (DiagnosisProcessor processor : processors.values()) {
            if (null != processor) {
                processor.onAppExit(diagnosticPackageInfo);
            }
        }
    }

    public boolean startDataStreamRecord() {
        // When isAlive() is false, the method returns false without creating or starting a
        // recorder.
        if (!isAlive()) {
            return false;
        }
        if (null == getContext().getDataStreamRecorder()) {
            // A recorder already on the context is reused. Otherwise the file name is the package
            // text, an underscore, the current milliseconds and .cds, for example ABC_12345.cds.
            String dataStreamRecordFileName = getContext().getCurrentPackage().getText() + "_" +
                    System.currentTimeMillis() + ".cds";
            createDataStreamRecorder(dataStreamRecordFileName);
        }
        // The result is whatever the recorder's start call reports.
        return getContext().getDataStreamRecorder().start();
    }

    public void stopDataStreamRecord() {
        if (!isAlive()) {
            return;
        }
        // Expects a recorder created by startDataStreamRecord. Clearing it afterwards makes the
        // next start create a new file.
        getContext().getDataStreamRecorder().stop();
        getContext().setDataStreamRecorder(null);
    }

    public boolean startDataStreamExport(String title) {
        if (!isAlive()) {
            return false;
        }
        if (null == getContext().getDataStreamExporter()) {
            // The .csv name is built the same way as the record file name. An exporter already on
            // the context is reused with the title it was created with.
            String dataStreamExportFileName = getContext().getCurrentPackage().getText() + "_" +
                    System.currentTimeMillis() + ".csv";
            createDataStreamExporter(title, dataStreamExportFileName);
        }
        return getContext().getDataStreamExporter().start();
    }

    public String stopDataStreamExport() {
        if (!isAlive()) {
            return null;
        }
        // The path is read before stop and before the exporter is removed from the context, since
        // the exporter cannot be reached afterwards.
        String exportedFilePath = getContext().getDataStreamExporter().exportFile;
        getContext().getDataStreamExporter().stop();
        getContext().setDataStreamExporter(null);
        return exportedFilePath;
    }

    private void createDataStreamRecorder(String dataStreamRecorderFileName) {
        // The recording directory comes from DataStreamRecordFileManager for the processor
        // context's Android context, joined to the file name with a slash.
        String dataStreamRecorderFilePath = DataStreamRecordFileManager.getExternalStorageDataStreamRecordDir(getContext().getContext())
                + "/" + dataStreamRecorderFileName;
        DataStreamRecorder dataStreamRecorder = new DataStreamRecorder(dataStreamRecorderFilePath);
        getContext().setDataStreamRecorder(dataStreamRecorder);
    }

    private void createDataStreamExporter(String title, String dataStreamExporterFileName) {
        // The export directory is resolved from ContextHolder's context, and the file name is
        // appended after a slash.
        String dataStreamExporterFilePath = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext())
                + "/" + dataStreamExporterFileName;
        DataStreamExporter dataStreamExporter = new DataStreamExporter(title, dataStreamExporterFilePath);
        getContext().setDataStreamExporter(dataStreamExporter);
    }

    private boolean mayDelayInputHappens(DiagnosisProcessor processor) {
        if (processor instanceof PtInfoProcessor
                || processor instanceof PtVehicleProcessor
                || processor instanceof PtCtrlProcessor) {
            return true;
        } else {
            return false;
        }
    }

}
