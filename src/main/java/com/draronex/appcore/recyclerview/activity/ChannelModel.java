/*
 * Serializable holder for a single integer channel type.
 */
package com.draronex.appcore.recyclerview.activity;

import java.io.Serializable;

public class ChannelModel implements Serializable {

    /**
     * 通道类型
     */
    public int channelType;
}
