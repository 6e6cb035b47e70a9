/*
 * Wraps one TCP socket with data streams for a caller-supplied callback. connect opens it and
 * reports connected, read blocks and hands each received chunk to receive, and disconnect tears it
 * down and reports disconnect. connect must come first, since write and read do nothing while the
 * streams are null.
 */
package com.draronex.diagnostic.fwcom.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketBase {

    private DataOutputStream out;
    private DataInputStream in;
    private Socket mSocket;

    /**
     * Connect timeout in milliseconds; setTimeOut affects only later connect calls.
     */
    private int timeOut = 30000;

    private SocketCallback callback;

    public SocketBase(SocketCallback callback){
        this.callback = callback;
    }

    //多线程中执行CONNECT
    public void connect(String ip, int port) throws Exception{
        // Blocks for up to timeOut. On failure the exception propagates and out and in are left as
        // they were.
        mSocket = new Socket();
        SocketAddress address = new InetSocketAddress(ip,port);
        mSocket.connect(address,timeOut);
        if(mSocket.isConnected()){
            out = new DataOutputStream(mSocket.getOutputStream());
            in = new DataInputStream(mSocket.getInputStream());
            callback.connected();
        }
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isConnected(){
        return mSocket!=null?mSocket.isConnected():false;
    }

    /**
     * Leaves callback null, while connect and disconnect call it without a null check.
     */
    public SocketBase(){

    }


    public void write(byte[] buffer) throws IOException {
        if(out != null) {
            out.write(buffer);
            out.flush();
        }
    }


    /**
     * The finally block always reports disconnect and clears all three fields, even when nothing
     * was open or closing failed. Afterwards isConnected() is false and write does nothing.
     */
    public void disconnect() {
        try {
            if (mSocket!= null) {
                if (!mSocket.isInputShutdown()) {
                    mSocket.shutdownInput();
                }
                if (!mSocket.isOutputShutdown()) {
                    mSocket.shutdownOutput();
                }
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
                mSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            callback.disconnect();
            out = null;
            in = null;
            mSocket = null;
        }
    }

    /**
     * Loops until end of stream. Each chunk is copied out because inBuf is reused, and chunk sizes
     * follow what read returns, not message boundaries.
     */
    public void read() throws IOException {
        //单线程调用 Read()方法 读取内容
        byte[] inBuf = new byte[1024];
        byte[] temp = null;
        int len = 0;
        if(in != null){
            while ((len = in.read(inBuf)) > 0) {
                temp = new byte[len];
                System.arraycopy(inBuf, 0, temp, 0, len);
                callback.receive(temp);
            }
        }
    }

    public interface SocketCallback{
        public void connected();
        public void receive(byte[] buffer);
        public void disconnect();
    }

}
