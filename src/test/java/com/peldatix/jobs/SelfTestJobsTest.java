package com.peldatix.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.peldatix.selftest.SelfTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The self-test of the tablet and its VCI: the items that the product's profile lists are checked
 * one after another and each result reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfTestJobsTest extends DiagJobBase {

    private void assertItem(int item, boolean passed) {
        JSONObject result = next("SELF_TEST_RESULT").getJSONObject("data");
        assertEquals(item, result.getIntValue("item"));
        assertEquals(passed, result.getBooleanValue("state"));
    }

    @Test
    public void startSelfTestReportsEachItem() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(SelfTester.STAND_IN_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean("item_2", false).commit();
        vci("986300001234");
        launch();
        profile(p -> p.setSelfTestList(new String[]{"1", "2", "3"}));
        call("startSelfTest", "[]");
        assertEquals(true, next("SELF_TEST_STATE").getBooleanValue("data"));
        assertItem(1, true);
        assertItem(2, false);
        assertItem(3, true);
        // Stopping after the last item leaves the VCI free for the next self-test.
        call("stopSelfTest", "[]");
        awaitRunOver();
        call("startSelfTest", "[]");
        assertEquals(true, next("SELF_TEST_STATE").getBooleanValue("data"));
        assertItem(1, true);
    }

    @Test
    public void selfTestNeedsTheVci() throws Exception {
        launch();
        profile(p -> p.setSelfTestList(new String[]{"1"}));
        call("startSelfTest", "[]");
        assertEquals(false, next("SELF_TEST_STATE").getBooleanValue("data"));
    }
}
