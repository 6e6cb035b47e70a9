package com.draronex.diagnostic.fwcom.net;

/**当数据返回时的进度显示监听器*/
public interface ProgressListener {

    /**
     *
     * @param byteRead     当前已经读取到的数据
     * @param contentLength 数据总长
     */
    void onProgress(long byteRead, long contentLength);
}
