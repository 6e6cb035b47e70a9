/*
 * Base class for one page of a diagnosis flow: subclasses fill in the enter, exit, process and
 * input hooks, and this class gates them on an alive flag. enter and exit flip the flag and call
 * onEnter or onExit only when the state really changes. Processing and user input are refused
 * while the page is not alive. Both process methods and most user input share one lock, so those
 * hooks never run at the same time. Static helpers encode strings as zero-terminated bytes, and
 * protected helpers post to the DAVM side or the front end through shared objects held by the
 * ProcessorContext.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DiagnosisProcessor {

    /**
     * An input event whose key can be consumed once, with optional string parameters and a type
     * tag that defaults to -1.
     */
    public static class UserInput {

        /**
         * Sentinel stored in key after consume; isValid compares the key against it.
         */
        public static final int INVALID_INPUT = -1987;

        private int key;
        private String[] parameters;
        /**
         * A private lock for each input, handed out through getSyncRoot; this class itself never
         * locks on it.
         */
        private Object syncRoot;
        private int ptType;

        public UserInput(int key, String[] parameters) {
            this.key = key;
            this.parameters = parameters;
            this.syncRoot = new Object();
            this.ptType = -1;
        }

        public UserInput(int ptType, int key, String[] parameters) {
            this(key, parameters);
            this.ptType = ptType;
        }

        public int getPtType() {
            return ptType;
        }

        public void setPtType(int ptType) {
            this.ptType = ptType;
        }

        public int getKey() {
            return key;
        }

        public String[] getParameters() {
            return parameters;
        }

        /**
         * Parses every parameter with Integer.valueOf, so one non-numeric entry throws
         * NumberFormatException; null or empty parameters give null, not an empty array.
         */
        public int[] getIntParameters() {
            if (parameters == null || parameters.length == 0)
                return null;

            int[] result = new int[parameters.length];

            int length = result.length;
            for (int i = 0; i < length; i++) {
                result[i] = Integer.valueOf(parameters[i]);
            }

            return result;
        }

        /**
         * Example: {"3","x","7"} gives [3, 7]. If no entry parses, the result is an empty array,
         * while null or empty parameters give null.
         */
        public int[] getIntParametersEx() {
            if (parameters == null || parameters.length == 0)
                return null;

            int[] result = null;
            int temp = 0;

            List<Integer> tempList = new ArrayList<Integer>();

            int length = parameters.length;

            // Non-numeric parameters are skipped
            for (int i = 0; i < length; i++) {
                try {
                    temp = Integer.parseInt(parameters[i]);
                    tempList.add(temp);
                } catch (Exception e) {

                }
            }

            result = new int[tempList.size()];
            for (int j = 0; j < tempList.size(); j++) {
                result[j] = tempList.get(j);
            }

            return result;
        }

        /**
         * Returns the key only once; later calls return INVALID_INPUT, and isValid then returns
         * false.
         */
        public int consume() {
            int result = key;
            key = INVALID_INPUT;

            return result;
        }

        public boolean isValid() {
            return key != INVALID_INPUT;
        }

        public Object getSyncRoot() {
            return syncRoot;
        }
    }

    private static final String TAG = "Processor";
    private AtomicBoolean alive;
    private ProcessorContext context;
    /**
     * Shared by process, processDummy and most userInput calls, so their hooks do not overlap.
     */
    private Object processAndInputSyncroot;
    private int ptType;

    protected DiagnosisProcessor(ProcessorContext context, int ptType) {
        this.alive = new AtomicBoolean(false);
        this.context = context;
        this.processAndInputSyncroot = new Object();
        this.ptType = ptType;
    }

    public int getPtType() {
        return ptType;
    }

    public boolean isAlive() {
        return alive.get();
    }

    public ProcessorContext getContext() {
        return context;
    }

    protected abstract void onEnter(int previousPage);

    protected abstract void onExit(int nextPage);

    protected abstract void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification notification);

    protected abstract void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage incomingMessage, DummyDAVMNotification notification);

    protected abstract boolean onUserInput(UserInput userInput);

    /**
     * A second enter without an exit in between is ignored, so onEnter runs once per activation;
     * exit mirrors this for onExit.
     */
    public void enter(int previousPage) {
        if (alive.get())
            return;

        alive.set(true);

        onEnter(previousPage);
    }

    public void exit(int nextPage) {
        if (!alive.get())
            return;

        alive.set(false);

        onExit(nextPage);
    }

    /**
     * The alive check is made while holding the lock, so a call that gets the lock after exit has
     * cleared the flag does nothing.
     */
    public void process(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification notification) {
        synchronized (processAndInputSyncroot) {
            if (!alive.get())
                return;

            onProcess(davmServiceClient, sharedMessage, notification);
        }
    }

    public void processDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage incomingMessage, DummyDAVMNotification notification) {
        synchronized (processAndInputSyncroot) {
            if (!alive.get())
                return;

            onProcessDummy(davmServiceClient, incomingMessage, notification);
        }
    }

    /**
     * Returns false without calling the hook when the page is not alive; otherwise it returns
     * whatever onUserInput returns.
     */
    public boolean userInput(UserInput userInput) {
        if (!alive.get()) {
            Log.d(TAG, "ignored user input:" + (userInput != null ? userInput.getKey() : null));
            return false;
        }

        if (userInput != null)
            Log.i(TAG, "user input key:" + userInput.getKey() + ",value:" + (userInput.getParameters() != null && userInput.getParameters().length > 0? userInput.getParameters()[0] : "") + "," + getClass().getSimpleName());

        // A null input, or one whose type is 14, skips the lock and may run alongside onProcess;
        // every other input waits for the lock.
        if (userInput == null
                || userInput.getPtType() == 14)
            return onUserInput(userInput);

        synchronized (processAndInputSyncroot) {
            return onUserInput(userInput);
        }
    }

    /**
     * By default every input is declined; subclasses may override this.
     */
    public boolean interceptInput(UserInput userInput) {
        return false;
    }

    /**
     * Encodes the text in the charset chosen from fcid and adds one trailing 0x00, e.g. "AB" in a
     * one-byte charset gives 41 42 00. Null or empty text, or any encoding failure, gives null.
     */
    public static byte[] buildCStringBody(String text, String fcid) {
        if (TextUtils.isEmpty(text))
            return null;

        try {
            byte[] tempBuffer = text.getBytes(MiscUtils.cultureToCharsetName(fcid));
            byte[] resultBuffer = new byte[tempBuffer.length + 1];

            // The new array is already zero-filled, so this line only makes the terminator
            // explicit.
            resultBuffer[resultBuffer.length - 1] = 0x00;
            System.arraycopy(tempBuffer, 0, resultBuffer, 0, tempBuffer.length);

            return resultBuffer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Joins the zero-terminated encoding of each string, e.g. {"A","BC"} gives A 00 B C 00, five
     * bytes. A null or empty array gives null, and any exception, such as one from a null element,
     * also gives null.
     */
    public static byte[] buildMessageBody(String[] stringArray, String fcid) {
        if (stringArray == null || stringArray.length == 0)
            return null;

        try {
            List<byte[]> tempBuffers = new ArrayList<byte[]>();

            int totalLength = 0;
            byte[] tempBuffer = null;

            // Each string becomes a zero-terminated buffer
            for (int i = 0; i < stringArray.length; i++) {
                tempBuffer = stringArray[i].getBytes(MiscUtils.cultureToCharsetName(fcid));
                // The first encoding only sizes the buffer; the string is encoded a second time to
                // fill it, which leaves the last byte as the terminator.
                tempBuffer = new byte[tempBuffer.length + 1];
                tempBuffer[tempBuffer.length - 1] = 0x00;
                System.arraycopy(stringArray[i].getBytes(MiscUtils.cultureToCharsetName(fcid)), 0, tempBuffer, 0, tempBuffer.length - 1);
                tempBuffers.add(tempBuffer);
                totalLength += tempBuffer.length;
            }

            if (tempBuffers.size() > 0) {
                tempBuffer = new byte[totalLength];
                // Reused from here on as the write offset into the combined buffer.
                totalLength = 0;
                for (int i = 0; i < tempBuffers.size(); i++) {
                    System.arraycopy(tempBuffers.get(i), 0, tempBuffer, totalLength, tempBuffers.get(i).length);
                    totalLength += tempBuffers.get(i).length;
                }
            } else {
                tempBuffers.clear();
                return null;
            }

            return tempBuffer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes into the context's shared buffer, copies its readable bytes into the shared DAVM
     * parameter, then posts. The post takes no argument, so both earlier steps must come first.
     */
    protected void sendSharedMessageToDAVM(SharedMessage sharedMessage) {
        sharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
    }

    protected void sendDiagnosisMessageToFrontEnd(String messageBody, int messageType) {
        // The post takes no argument, so body and code are set on the context's shared message
        // before it is sent.
        getContext().getGlobalDiagnosticMessage().setBody(messageBody);
        getContext().getGlobalDiagnosticMessage().setCode(messageType);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    /**
     * Wraps diagStr in a MessageMessage with the given flag and posts it with code 4.
     */
    protected void notifyDumyInfoMessageToFrontEnd(int flag, String diagStr) {
        String diagnosticMessageBody;

        MessageMessage messageMessage = new MessageMessage();
        // Title stays empty and index stays at 0; only flag and text vary between calls.
        messageMessage.title = "";
        messageMessage.flag = flag;
        messageMessage.index = 0;
        messageMessage.text = diagStr;
        diagnosticMessageBody = messageMessage.toJsonString();

        getContext().getGlobalDiagnosticMessage().setBody(diagnosticMessageBody);
        getContext().getGlobalDiagnosticMessage().setCode(4);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    /**
     * Empty hooks that a subclass may override; the base class does nothing when an app runs or
     * exits.
     */
    public void onAppRun(DiagnosticPackageInfo diagnosticPackageInfo){
    	
    }

    public void onAppExit(DiagnosticPackageInfo diagnosticPackageInfo){
    	
    }
}
