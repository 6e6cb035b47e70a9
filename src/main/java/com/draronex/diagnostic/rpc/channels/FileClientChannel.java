/*
 * Channel backed by a local file. The same file is read from its start and written by appending,
 * through streams opened on open and closed on close. The file must be set with setFile before
 * open(); otherwise onOpen throws and open() returns false.
 */
package com.draronex.diagnostic.rpc.channels;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/// 文件客户端通信信道
public class FileClientChannel extends ClientChannelImpl {

    private File file;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    private boolean isParamValid(){
        boolean isValid = true;

        if(this.file == null){
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected void onOpen() throws Exception{
        if(!isParamValid()){
            throw new Exception("serial port parameters invalid.");
        }
        
        try {
            this.inputStream = new FileInputStream(this.file);
            // Append mode keeps existing content; the input stream is opened first, so a missing
            // file fails with FileNotFoundException before anything is created.
            this.outputStream = new FileOutputStream(this.file, true);
        }catch (IOException ex){
            ex.printStackTrace();
            throw ex;
        }
    }

    @Override
    protected void onClose() {

        try {

            // Each stream is nulled after closing, so a second onClose skips it.
            if(inputStream != null){
                inputStream.close();
                inputStream = null;
            }

            if(outputStream != null){
                outputStream.close();
                outputStream = null;
            }
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }
}
