/*
 * Callback interface with one method that receives a CDSMessage.
 */
package com.draronex.appcore.recyclerview;

import com.draronex.appcore.diagnosis.message.CDSMessage;

public interface IDataStreamChange {
    void onChange(CDSMessage message);
}
