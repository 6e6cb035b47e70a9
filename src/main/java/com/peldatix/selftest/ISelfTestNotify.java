package com.peldatix.selftest;

/**
 * Receives the result of each self-test item as soon as it is checked. When the last item is
 * reported, SelfTester.getState() already reads false.
 */
public interface ISelfTestNotify {
    void onSelfTestItemResult(String itemName, int itemID, boolean isSuccess);
}
