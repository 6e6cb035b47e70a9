/*
 * A channel that also moves bytes between Netty ByteBufs and its input and output streams.
 */
package com.draronex.diagnostic.rpc.channels;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;
import java.io.OutputStream;

public interface IClientChannel extends  IChannel {

    int write(ByteBuf inBuf);
    int read(ByteBuf outBuf);

    OutputStream getOutputStream();
    InputStream getInputStream();
}
