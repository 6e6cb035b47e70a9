/*
 * HTTP client channel over HttpURLConnection. onOpen connects with the configured method and an
 * optional Range header. A GET must return status 200 or 206, and its response stream is taken at
 * once. A POST gets a request body stream, and onWrite marks the request sent so a later
 * getInputStream can fetch the response. A response of known length is wrapped so that
 * ClientChannelImpl.onRead can size its reads, and onClose releases everything.
 */
package com.draronex.diagnostic.rpc.channels;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/// http客户端通道
public class HttpClientChannel extends ClientChannelImpl {
    private String httpUrl;
    /**
     * Must be set before open(). Only "post", in any case, gets a body stream and skips the status
     * check; any other method is handled like GET.
     */
    private String method;

    private int requestOffset;
    private int requestTotalSize;

    private HttpURLConnection connection;

    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set by onWrite and read by getInputStream; volatile, so a write on one thread is seen by a
     * reader on another.
     */
    private volatile boolean requestSent;

    public int getRequestOffset() {
        return requestOffset;
    }

    public void setRequestOffset(int requestOffset) {
        this.requestOffset = requestOffset;
    }

    public int getRequestTotalSize() {
        return requestTotalSize;
    }

    public void setRequestTotalSize(int requestTotalSize) {
        this.requestTotalSize = requestTotalSize;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public HttpClientChannel(String url){
        this.httpUrl = url;
        this.requestOffset = 0;
        this.requestTotalSize = 0;
    }

    @Override
    protected void onOpen() throws Exception{
        try {
            // Failures, including a rejected status, are printed and close the channel rather than
            // being thrown.
            this.connection = getURLConnection(this.httpUrl , this.requestOffset, this.requestTotalSize);
            this.outputStream = getOutputStream(this.connection);
            // Only POST has an output stream; other methods take the response stream now.
            if(this.outputStream == null){
                this.inputStream = getInputStream(this.connection);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            close();
        }
    }

    @Override
    protected void onClose() {
        // Cleared first, so a reopened POST waits for a new write before reading.
        this.requestSent = false;

        // Each release step is guarded on its own, and its field is cleared even when that step
        // throws.
        try {
            if(this.outputStream != null){
                this.outputStream.close();
                this.outputStream = null;
            }
        }catch (Exception ex){
            this.outputStream = null;
        }

        try {
            if(this.connection != null){
                this.connection.disconnect();
                this.connection = null;
            }
        }catch (Exception ex){
            this.connection = null;
        }

        try {
            if(this.inputStream != null){
                this.inputStream.close();
                this.inputStream = null;
            }
        }catch (Exception ex){
            this.inputStream = null;
        }

    }

    @Override
    public InputStream getInputStream() {
        // A POST response is taken only after the body was written; taking it sends the request.
        if(this.inputStream == null && this.connection != null && this.requestSent){
            try {
                this.inputStream = getInputStream(this.connection);
            }catch (HttpException ex){
                ex.printStackTrace();
                close();
            }
        }
        return this.inputStream;
    }

    @Override
    protected int onWrite(ByteBuf buffer) throws IOException {
        // Marks the request sent after any write that does not throw, even one that wrote 0 bytes.
        int result = super.onWrite(buffer);
        this.requestSent = true;
        return result;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    private HttpURLConnection getURLConnection(String httpUrl, long start, long end) throws HttpException {
        try{
            URL url = new URL(httpUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setRequestMethod(this.method.toUpperCase());
            boolean isPost = this.method.toLowerCase().equals("post");
            if(isPost){
                connection.setDoOutput(true);
            }

            // The range end is inclusive: offset 100 with total size 499 sends "bytes=100-499",
            // which is 400 bytes; a total size of 0 sends no Range header.
            if(end > 0){
                String rangeDesc = "bytes=" + start + "-" + end;
                connection.setRequestProperty("Range", rangeDesc);
            }

            connection.connect();
            if(isPost){
                return connection;
            }

            // Only 200 and 206 are accepted (POST returns before this check; its response is read
            // with the input stream). Any other status disconnects and throws HttpException
            // carrying that status code.
            int responseCode = connection.getResponseCode();
            switch (responseCode){
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    break;
                default:
                    // http错误代码
                    connection.disconnect();
                    throw new HttpException(responseCode, "http error");

            }

            return connection;
        }catch (MalformedURLException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }

        // URL or I/O errors end here with null; onOpen's next call on that connection then throws,
        // and the channel closes.
        return  null;
    }

    private InputStream getInputStream(HttpURLConnection connection) throws HttpException {

        try {
            int contentLength = connection.getContentLength();
            InputStream stream = connection.getInputStream();
            // A known length is wrapped so onRead asks for exactly that many bytes; an unknown
            // length of -1 passes the raw stream through, and onRead fills the buffer's free space
            // until a read returns nothing.
            if(contentLength > 0){
                return new HttpClientChannelInputStream(stream, contentLength);
            }else{
                return stream;
            }
        }catch (IOException ex){
            // 10001 marks a failure to get the response stream, and 10002 below marks a failure to
            // get the request stream.
            throw new HttpException(10001, ex.getMessage());
        }
    }

    private OutputStream getOutputStream(HttpURLConnection connection) throws HttpException {
        OutputStream stream = null;

        if(this.method.toLowerCase().equals("post")){

            try {
                stream = connection.getOutputStream();
            }catch (IOException ex){
                throw new HttpException(10002, ex.getMessage());
            }
        }

        return stream;
    }

    private class HttpException extends Exception {
        private int code;

        public int getCode() {
            return code;
        }

        public HttpException(int errorCode, String message){
            super(message);
            this.code = errorCode;
        }
    }


    /**
     * available() returns the full content length on every call and is never reduced by reads.
     * Only the single-byte read() is forwarded, so bulk reads go through InputStream's
     * byte-at-a-time default.
     */
    public static class HttpClientChannelInputStream extends InputStream{
        private InputStream stream;
        private int available;

        public HttpClientChannelInputStream(InputStream stream, int available){
            this.stream = stream;
            this.available = available;
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int available() throws IOException {
            return this.available;
        }
    }

}
