/*
 * Moves bytes between Netty ByteBufs and the streams a subclass provides. write and read return 0
 * when the channel is closed and -1 on error, and they close the channel on IOException. onWrite
 * and onRead do the stream work and can be overridden.
 */
package com.draronex.diagnostic.rpc.channels;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/// 客户端通道
public abstract class ClientChannelImpl extends ChannelImpl implements IClientChannel{

    @Override
    public int write(ByteBuf buffer) {

        if(!isOpened()){
            return 0;
        }

        int result = -1;
        try{
            result = onWrite(buffer);
        }catch (IOException ex){
            this.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public int read(ByteBuf buffer) {

        if(!isOpened()){
            return 0;
        }

        int result = -1;
        try{
            result = onRead(buffer);
        }catch (IOException ex){
            this.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    protected int onWrite(ByteBuf buffer) throws IOException {
        OutputStream stream = getOutputStream();
        if(stream == null){
            return 0;
        }

        int result = 0;

        // Copies the readable bytes without moving the reader index, so the caller must advance
        // the buffer itself.
        byte[] bytes = ByteBufUtil.getBytes(buffer);
        try {
            stream.write(bytes);
            result = bytes.length;
        }catch (IOException ex){
            ex.printStackTrace();
            throw ex;
        }

        return result;
    }

    protected int onRead(ByteBuf buffer) throws IOException{
        InputStream stream = getInputStream();
        if(stream == null){
            return 0;
        }

        boolean isHttpChannel;
        boolean isHttpStream;
        int result;
        try {
            isHttpChannel = this instanceof HttpClientChannel;
            isHttpStream = stream instanceof HttpClientChannel.HttpClientChannelInputStream;

            // Reads only what available() reports, so a non-HTTP stream with nothing buffered
            // returns 0 at once.
            int count = stream.available();
            if(count == 0){
                if(isHttpStream){
                    // end of stream = http response completed
                    return -1;
                }
                if(!isHttpChannel){
                    return 0;
                }
                // http response of unknown length: read as much as the buffer can take
                count = buffer.writableBytes();
            }
            // writeBytes grows the buffer up to its max capacity and returns -1 once the stream
            // has ended; a wrapped HTTP body of 1200 bytes gives count 1200 on every call.
            result = buffer.writeBytes(stream, count);
        }catch (IOException ex){
            ex.printStackTrace();
            throw ex;
        }

        // For an unwrapped HTTP stream, zero or fewer bytes means the response is finished, and
        // this is reported as -1.
        if(isHttpChannel && !isHttpStream && result <= 0){
            return -1;
        }

        return  result;
    }
}
