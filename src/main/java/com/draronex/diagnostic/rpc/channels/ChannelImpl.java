/*
 * Open and closed bookkeeping for channels. open() and close() keep an AtomicBoolean and call the
 * subclass hooks onOpen and onClose only when the state changes.
 */
package com.draronex.diagnostic.rpc.channels;

import java.util.concurrent.atomic.AtomicBoolean;

/// 基础通道
public abstract class ChannelImpl implements IChannel {

    protected ChannelImpl(){
        this.state = new AtomicBoolean(false);
    }

    protected abstract void onOpen() throws Exception;
    protected abstract void onClose();

    private AtomicBoolean state;

    /// 打开通道
    @Override
    public boolean open() {
        boolean result = false;

        if(this.state.get()){
            result = true;
        }else {
            // Set before onOpen so that a close() called inside onOpen runs onClose; an exception
            // from onOpen clears it, and open() returns false.
            this.state.set(true);
            try{
                onOpen();
                result = true;
            }catch (Exception ex){
                this.state.set(false);
            }
        }

        return result;
    }

    /// 关闭通道
    @Override
    public void close() {

        if(this.state.get()){
            this.state.set(false);
            try {
                onClose();
            }catch (Exception ex){

            }
        }
    }

    /// 通道是否已打开
    @Override
    public boolean isOpened() {
        return this.state.get();
    }


}
