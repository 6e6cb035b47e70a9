/*
 * Singleton bridge that native code calls to trade NativeMessages with a VMv2. getInstance(vm)
 * creates it or repoints it at the given VM, and the no-argument form may return null. getMessage
 * takes from the VM's to-native queue and remembers the message for releaseMessage to recycle.
 * putMessage copies into a new message on the from-native queue.
 */
package com.draronex.diagnostic.davm;

public class NativeCallbackInterface {

    static NativeCallbackInterface instance;
    private static final String TAG = "NativeCbIf";

    private VMv2 vm;
    private NativeMessage currentMessage;

    public static synchronized NativeCallbackInterface getInstance(){
        return instance;
    }

    public static synchronized NativeCallbackInterface getInstance(VMv2 vm){
        if (instance == null){
            instance = new NativeCallbackInterface(vm);
        }else{
            instance.vm = vm;
        }
        return instance;
    }

    NativeCallbackInterface(VMv2 vm){
        this.vm = vm;
    }

    /**
     * Native call to receive message from UI
     */
    public NativeMessage getMessage(){
        // Waits with a timeout of 20; a null result is stored and returned.
        this.currentMessage = (NativeMessage) this.vm.getToNativeQueue().dequeue(20);
        return this.currentMessage;
    }

    /**
     * native call to release a message block obtained by #getMessage
     */
    public void releaseMessage(){
        if (this.currentMessage != null)
            this.currentMessage.recycle();
    }

    /**
     *  native call to send message to ui
     */
    public void putMessage(NativeMessage sMsg){
        // Non-positive types, including bytes above 127, are dropped; only size bytes of the body
        // are copied into a fresh array.
        if (sMsg != null && sMsg.getType() > 0){
            NativeMessage msg = NativeMessage.newInstance();
            msg.setVersion(sMsg.getVersion());
            msg.setType(sMsg.getType());
            msg.setCode(sMsg.getCode());
            msg.setSize(sMsg.getSize());

            if (msg.getSize() > 0){
                byte [] bs = new byte[msg.getSize()];
                short l = msg.getSize();
                if (l > 0){
                    System.arraycopy(sMsg.getBody(),0,bs,0,l);
                }
                msg.setBody(bs);
            }

            this.vm.getFromNativeQueue().enqueue(msg);
        }
    }

    public void scratch(){

    }


}
