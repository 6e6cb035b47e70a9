/*
 * Carries one notice from the data stream player to its listener: the state, the recorded page of
 * that frame, how many frames the recording holds and which one this is, and an error code and
 * text. It is a plain serializable bean with no logic.
 */
package com.draronex.appcore.datastreamplay;

import com.draronex.appcore.diagnosis.message.CDSMessage;

import java.io.Serializable;

/**
 * A notice of DataStreamPlayer: state START, FRAME or STOP, the page played, and the position.
 */
public class DataStreamPlayerNotification implements Serializable {
    private String state;
    /**
     * Java serialization of a notice also serializes this page, so it succeeds only if CDSMessage
     * is serializable.
     */
    private CDSMessage frameData;
    private int frameCount;
    private int currentFrameIndex;
    private int errorCode;
    private String errorText;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public CDSMessage getFrameData() {
        return frameData;
    }

    public void setFrameData(CDSMessage frameData) {
        this.frameData = frameData;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    public void setCurrentFrameIndex(int currentFrameIndex) {
        this.currentFrameIndex = currentFrameIndex;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
