/*
 * Message contract whose recycle is called once a consumer is done.
 */
package com.draronex.diagnostic.davm;

public interface IMessage {

    void recycle();

}
