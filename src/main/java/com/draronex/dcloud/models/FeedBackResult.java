/*
 * Adds an IsOK flag, false by default, to the common result fields.
 */
package com.draronex.dcloud.models;

public class FeedBackResult extends PadCloudWebServiceResult {
    public boolean IsOK;
}
