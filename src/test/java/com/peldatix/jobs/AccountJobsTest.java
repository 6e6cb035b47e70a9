/*
 * Drives the plugin's account and activation actions the way the page does and checks each answer,
 * against a cloud that refuses its requests unless told to sign an account in. A test launches the
 * app, opens an event channel with openChannel, and often notes the current message count so that
 * only later messages are searched. It then calls exec or commonPost and waits either for the
 * direct reply or for a coded event on the channel. Activation.write stores a local activation
 * record, and signedIn makes the cloud accept a login before running one. The cloud's sign-in is
 * cleared after every test.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageReplies.commonPost;
import static com.peldatix.jobs.PageReplies.event;
import static com.peldatix.jobs.PageReplies.openChannel;
import static com.peldatix.jobs.PageReplies.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.TryoutManager;
import com.draronex.appcore.database.DatabaseFactory;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.UserProfile;
import com.peldatix.AppHarness;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Account and activation: sign-in, activation of the device, of third-party and ADAS services,
 * subscriptions and certificates. The stand-in cloud refuses them all, so each job ends at the
 * code's own answer to that refusal; tests that need a signed-in account sign in through the
 * stand-in's test-only call.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends LaunchedApp {
    /** The stand-in's refusal (1) as the page receives it, moved into the page's range. */
    private static final int REFUSED_LOGIN = 20101;

    @After
    public void signOut() {
        // Withdraws any session that signedIn gave the cloud, so a later test's login is refused
        // again.
        AppHarness.cloud().signIn(null);
    }

    @Test
    public void loginOfAnActivatedDeviceEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launch();
        Activation.write(app, "SN0001", "CLIENT-1");
        String channel = openChannel(app);
        // Messages before this index are skipped, so earlier events of the launch are not taken
        // for this login's result.
        int from = app.messages().size();
        // The direct reply is empty; the outcome arrives separately as a LOGIN_RESULT event on the
        // channel.
        assertEquals("", reply(app, app.exec("login", "[]"), WAIT).text());
        JSONObject login = event(app, channel, from, "LOGIN_RESULT", WAIT);
        assertEquals(REFUSED_LOGIN, login.getJSONObject("data").getIntValue("ErrorCode"));
        // A refused login leaves no session behind.
        assertFalse(DiagnosticApplicationPlugin.applicationContext.getSessionManager().isSessionEnable());
    }

    @Test
    public void checkActivatedAnswersTheActivationState() throws Exception {
        AppHarness app = launch();
        // The answer follows the local activation record, not the cloud: "0" before
        // Activation.write stores a serial and client ID, "1" after.
        assertEquals("0", reply(app, app.exec("checkActivated", "[]"), WAIT).text());
        Activation.write(app, "SN0001", "CLIENT-1");
        assertEquals("1", reply(app, app.exec("checkActivated", "[]"), WAIT).text());
    }

    @Test
    public void activateAccountEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        commonPost(app, "activateAccount", "{\"SerialNo\":\"SN0001\",\"ActivateCode\":\"1234-5678\",\"Phone\":\"5550100\"}");
        JSONObject data = event(app, channel, 0, "ACCOUNT_ACTIVATE_RESULT", WAIT).getJSONObject("data");
        // Unlike login, this result carries the cloud's code unshifted (1) under lowercase keys,
        // and its text starts with the cloud's refusal message.
        assertEquals(1, data.getIntValue("errorCode"));
        assertTrue(data.getString("errorText").startsWith("refused"));
        assertEquals("0", reply(app, app.exec("checkActivated", "[]"), WAIT).text());
        // A failed activation does not store the requested phone in the user profile; a null phone
        // counts as empty here.
        assertEquals("", user().getTel() == null ? "" : user().getTel());
    }

    @Test
    public void activateInformationEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        commonPost(app, "activateInformation", "{\"isAccount\":\"user\",\"isEmail\":\"user@example.com\"}");
        // A data value of 0 marks the failed activation, and the device stays unactivated.
        assertEquals(0, event(app, channel, 0, "EVENT_ACTIVATECALL_BACK", WAIT).getIntValue("data"));
        assertEquals("0", reply(app, app.exec("checkActivated", "[]"), WAIT).text());
    }

    @Test
    public void sendPhoneCheckCodeOfASignedInAccountEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = signedIn();
        String channel = openChannel(app);
        int from = app.messages().size();
        commonPost(app, "SendPhoneCheckCode", "5550100");
        // commonPostEvent picks the COMMON_POST event whose "from" field names this post.
        JSONObject answer = commonPostEvent(app, channel, from, "SendPhoneCheckCode");
        // Only the result is sent for a phone code, and the cloud gave none.
        assertNull(answer.get("data"));
    }

    @Test
    public void sendEmailCheckCodeOfASignedInAccountEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = signedIn();
        String channel = openChannel(app);
        int from = app.messages().size();
        commonPost(app, "SendEmailCheckCode", "user@example.com");
        JSONObject answer = commonPostEvent(app, channel, from, "SendEmailCheckCode");
        // Unlike the phone code, the email code answer carries the cloud's error code 1.
        assertEquals(1, answer.getJSONObject("data").getIntValue("ErrorCode"));
    }

    @Test
    public void validateContactWayOfASignedInAccountEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = signedIn();
        String channel = openChannel(app);
        int from = app.messages().size();
        commonPost(app, "ValidateContactWay", "{\"Email\":\"user@example.com\",\"Phone\":\"5550100\"}");
        JSONObject answer = commonPostEvent(app, channel, from, "ValidateContactWay");
        assertEquals(1, answer.getJSONObject("data").getIntValue("ErrorCode"));
    }

    @Test
    public void isActivateThirdAnswersFalseUntilAThirdPartyActivation() throws Exception {
        AppHarness app = launch();
        // Answered directly rather than on the channel: "code" names the event and "data" is a
        // boolean.
        JSONObject answer = reply(app, app.exec("isActivateThird", "[]"), WAIT).json();
        assertEquals("EVENT_GET_THIRD_ACTIVATE_STATUS", answer.getString("code"));
        assertEquals(Boolean.FALSE, answer.getBoolean("data"));
    }

    @Test
    public void activateThirdEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        app.exec("activateThird", "[{\"AType\":\"1\",\"SerialNo\":\"SN0001\",\"ThirdCode\":\"T-1\",\"Station\":\"S1\",\"StationName\":\"Garage\",\"CultureInfo\":\"en\"}]");
        assertEquals(1, event(app, channel, 0, "EVENT_THIRD_ACTIVATE", WAIT).getJSONObject("data").getIntValue("ErrorCode"));
        // A refused third-party activation leaves the status false.
        assertEquals(Boolean.FALSE, reply(app, app.exec("isActivateThird", "[]"), WAIT).json().getBoolean("data"));
    }

    @Test
    public void getAdasActivationStatusSendsTheStoredAdasRecord() throws Exception {
        // The ADAS actions only answer on a model whose profile supports ADAS, so the flag is set
        // before the test runs.
        AppHarness app = launchAdasModel();
        AdasProfile adas = new AdasProfile();
        adas.setActivate(true);
        adas.setSerialNo("ADAS-7");
        adas.setDeviceSerialNo("SN0001");
        // Stored as activateAdas stores an accepted activation.
        DiagnosticApplicationPlugin.applicationContext.getAdasManager().saveAdasCfg(adas);
        String channel = openChannel(app);
        app.exec("getAdasActivationStatus", "[]");
        // Searching from 0 is enough, since only this call sends EVENT_GET_ADAS_STATUS.
        JSONObject data = event(app, channel, 0, "EVENT_GET_ADAS_STATUS", WAIT).getJSONObject("data");
        assertEquals("ADAS-7", data.getString("serialNo"));
        assertEquals(Boolean.TRUE, data.getBoolean("activate"));
    }

    @Test
    public void activateAdasEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launchAdasModel();
        String channel = openChannel(app);
        app.exec("activateAdas", "[{\"adasSerialNo\":\"ADAS-7\",\"activateCode\":\"A-1\"}]");
        assertEquals(1, event(app, channel, 0, "EVENT_ADAS_ACTIVATE", WAIT).getJSONObject("data").getIntValue("ErrorCode"));
        int from = app.messages().size();
        app.exec("getAdasActivationStatus", "[]");
        // Nothing was stored by the refused activation, so the status event carries no data.
        assertNull(event(app, channel, from, "EVENT_GET_ADAS_STATUS", WAIT).get("data"));
    }

    @Test
    public void activateSubscriptionServiceEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launch();
        // The refusal comes back in the direct reply as JSON with ErrorCode 1.
        JSONObject answer = reply(app, app.exec("activateSubscriptionService", "[\"CARD-0001\"]"), WAIT).json();
        assertEquals(1, answer.getIntValue("ErrorCode"));
    }

    @Test
    public void refreshSubscriptionServiceSignsInAgain() throws Exception {
        AppHarness app = launch();
        Activation.write(app, "SN0001", "CLIENT-1");
        String channel = openChannel(app);
        int from = app.messages().size();
        app.exec("refreshSubscriptionService", "[]");
        // A refresh signs in again, so its answer is a LOGIN_RESULT with the same shifted refusal,
        // 20101.
        assertEquals(REFUSED_LOGIN, event(app, channel, from, "LOGIN_RESULT", WAIT).getJSONObject("data").getIntValue("ErrorCode"));
    }

    @Test
    public void requestLingPaoCertificateEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launch();
        // "1" is the failure answer, and no certificate file is written.
        assertEquals("1", reply(app, app.exec("requestLingPaoCertificate", "[]"), WAIT).text());
        assertFalse(new File(certificateFile(app)).exists());
    }

    @Test
    public void clearLingPaoCertificateRemovesTheStoredCertificate() throws Exception {
        AppHarness app = launch();
        // 48 hours left counts as a valid certificate.
        storeCertificate(app, 48);
        // "0" on success, and the file is deleted.
        assertEquals("0", reply(app, app.exec("clearLingPaoCertificate", "[]"), WAIT).text());
        assertFalse(new File(certificateFile(app)).exists());
        // Without it, the cloud is asked again, and refuses.
        assertEquals("1", reply(app, app.exec("requestLingPaoCertificate", "[]"), WAIT).text());
    }

    @Test
    public void getExpertLoginTypeEndsAtTheCloudsRefusal() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        app.exec("getExpertLoginType", "[{\"pno\":\"P1\",\"loginno\":\"user\",\"pwd\":\"secret\",\"diag_sno\":\"SN0001\"}]");
        JSONObject data = event(app, channel, 0, "EVENT_EXPERT_LOGIN_TYPE", WAIT).getJSONObject("data");
        // The inner "data" is the string "false", and the temporary expert type stays 0.
        assertEquals("false", data.getString("data"));
        assertEquals(0, UserProfile.getExpertTypeTemp());
    }

    @Test
    public void getAreaAllowInfoAnswersTheLocalRecord() throws Exception {
        AppHarness app = launch();
        JSONObject answer = reply(app, app.exec("getAreaAllowInfo", "[]"), WAIT).json();
        assertEquals("EVENT_GET_AREA_ALLOWINFO", answer.getString("code"));
        assertEquals(Boolean.FALSE, answer.getJSONObject("data").getBoolean("state"));
        // The area record is answered locally, with state false and 20 usable times.
        assertEquals(20, answer.getJSONObject("data").getIntValue("usableTimes"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void loginOfADeviceNotActivatedHasNoClientId() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        int from = app.messages().size();
        // Without Activation.write there is no client ID to sign in with.
        app.exec("login", "[]");
        // No client ID to sign in with: 13, moved into the page's range.
        assertEquals(20113, event(app, channel, from, "LOGIN_RESULT", WAIT).getJSONObject("data").getIntValue("ErrorCode"));
    }

    @Test
    public void aSignedInAccountGetsItsSessionButNoSubscription() throws Exception {
        AppHarness app = signedIn();
        assertTrue(DiagnosticApplicationPlugin.applicationContext.getSessionManager().isSessionEnable());
        assertEquals("S-42", DiagnosticApplicationPlugin.applicationContext.getSessionManager().getSessionID());
        // Authorization counts as expired because the cloud signs the account in without a current
        // subscription.
        assertTrue(DiagnosticApplicationPlugin.applicationContext.getSessionManager().isAuthorizationExpires());
    }

    @Test
    public void theMappingSyncAfterSignInLeavesTheSharedDatabaseOpen() throws Exception {
        AppHarness app = signedIn();
        // The IBM mapping sync runs 3 s after start; the cloud's empty list must not close main.db.
        SQLiteDatabase db = DatabaseFactory.getInstance().getWritableDatabase();
        // Lets delayed work come due; the 5000 ms idle covers the sync's 3 s delay.
        app.clockRuns = true;
        app.idle(5000);
        assertTrue(db.isOpen());
        // The table still exists and is empty after the cloud's empty list.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM _IBM", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void trialsAreUnlimitedOnceActivatedAndCountDownBefore() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // Three trials used before any activation.
        for (int i = 0; i < 3; i++) {
            tryouts().tryoutOnce(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE);
        }
        app.exec("getTryoutTimes", "[]");
        // With three trials used, 0 are left and the package counts as limited.
        assertEquals(0, event(app, channel, 0, "RESERVED_TRYOUT_TIMES", WAIT).getIntValue("data"));
        assertTrue(tryouts().hasLimited(TryoutManager.PACKAGE_ANY_DIAGNOSIS_PACKAGE));
        Activation.write(app, "SN0001", "CLIENT-1");
        int from = app.messages().size();
        app.exec("getTryoutTimes", "[]");
        // Once activated, -1 is answered, meaning no limit.
        assertEquals(-1, event(app, channel, from, "RESERVED_TRYOUT_TIMES", WAIT).getIntValue("data"));
    }

    @Test
    public void activationErrorsAreMappedForThePage() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        // Without a network the answer is 20001, whatever the cloud said.
        shadowOf(app.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until the app itself reports no network; posting earlier would still reach the
        // cloud.
        assertTrue(app.runUntil(() -> !DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable(), WAIT));
        commonPost(app, "activateAccount", "{\"SerialNo\":\"SN0001\",\"ActivateCode\":\"1\"}");
        assertEquals(20001, event(app, channel, 0, "ACCOUNT_ACTIVATE_RESULT", WAIT).getJSONObject("data").getIntValue("errorCode"));
        // The same 20001 arrives in three shapes: errorCode in the event, ErrorCode in the JSON
        // reply, and plain text for the certificate.
        assertEquals(20001, reply(app, app.exec("activateSubscriptionService", "[\"CARD\"]"), WAIT).json().getIntValue("ErrorCode"));
        assertEquals("20001", reply(app, app.exec("requestLingPaoCertificate", "[]"), WAIT).text());
    }

    @Test
    public void aValidStoredCertificateIsAnsweredWithoutTheCloud() throws Exception {
        AppHarness app = launch();
        storeCertificate(app, 48);
        // A stored certificate with 48 hours left is answered "0" without asking the cloud.
        assertEquals("0", reply(app, app.exec("requestLingPaoCertificate", "[]"), WAIT).text());
        // One that ends within a day is no longer valid: the cloud is asked, and refuses.
        storeCertificate(app, 12);
        // 12 hours is 43,200,000 ms ahead, under a day, so the cloud is asked and its refusal
        // gives "1".
        assertEquals("1", reply(app, app.exec("requestLingPaoCertificate", "[]"), WAIT).text());
    }

    @Test
    public void adasStatusIsSentOnlyOnModelsWithAdas() throws Exception {
        AppHarness app = launch();
        String channel = openChannel(app);
        app.exec("getAdasActivationStatus", "[]");
        // A later post whose event can be awaited; once it has arrived, the ADAS status is checked
        // with no wait.
        commonPost(app, "isSupportedFunctionOrNot", "");
        assertNotNull(event(app, channel, 0, "IS_SUPPORTED_FUNCTION_OR_NOT", WAIT));
        // Without ADAS support no status event is sent at all.
        assertNull(event(app, channel, 0, "EVENT_GET_ADAS_STATUS", 0));
    }

    // ------------------------------------------------------------------ helpers

    /** An activated device whose account the stand-in cloud signs in (subscription expired). */
    private AppHarness signedIn() throws Exception {
        AppHarness app = launch();
        Activation.write(app, "SN0001", "CLIENT-1");
        // The cloud must be told to accept before login is called.
        AppHarness.cloud().signIn("S-42");
        String channel = openChannel(app);
        app.exec("login", "[]");
        JSONObject login = event(app, channel, 0, "LOGIN_RESULT", WAIT);
        // The session is enabled after the result event arrives, so this waits for it separately.
        assertTrue(app.runUntil(() -> DiagnosticApplicationPlugin.applicationContext.getSessionManager().isSessionEnable(), WAIT));
        assertNotNull(login);
        return app;
    }

    /** The models that sell ADAS; the H6 does not. */
    private AppHarness launchAdasModel() throws Exception {
        AppHarness app = launch();
        // Sets the flag on the live model profile that the ADAS actions read.
        DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().setSupportAdas(true);
        return app;
    }

    private static JSONObject commonPostEvent(AppHarness app, String channel, int from, String type) {
        // Matches only COMMON_POST events on this channel whose "from" field names the given post,
        // starting at index from.
        PageReplies r = PageReplies.await(app, from, m -> m.callbackId.equals(channel) && "COMMON_POST".equals(m.code())
                && type.equals(m.json().getString("from")), WAIT);
        assertNotNull("no answer to " + type, r);
        return r.json();
    }

    /** The runner's trial counter, as the app keeps it. */
    private static TryoutManager tryouts() {
        // The same manager the runner uses, so trials counted here are the ones getTryoutTimes
        // reports.
        return DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner().getTryoutManager();
    }

    private static UserProfile user() {
        return DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
    }

    private static String certificateFile(AppHarness app) {
        // The certificate file sits under the installed package root in ".Cert".
        return DiagnosticPackageFileManager.getInstalledPackageRoot(app.activity) + "/.Cert/TDS810Cert";
    }

    /** Stores a certificate as requestLingPaoCertificate stores one the cloud issued. */
    private static void storeCertificate(AppHarness app, int hoursLeft) {
        LingPaoCertificateResult cert = new LingPaoCertificateResult();
        cert.cert = "stand-in";
        cert.pass = "stand-in";
        // The multiplier is a long, so hoursLeft times 3600_000L is computed in long milliseconds;
        // 48 hours gives 172,800,000 ms, formatted in the default time zone.
        cert.notAfter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + hoursLeft * 3600_000L));
        // Stored encrypted with desEncrypt and written as UTF-8, as requestLingPaoCertificate
        // reads it back.
        FileUtils.writeFile(certificateFile(app), RemoteServiceProxy.desEncrypt(cert.toString()), false, "UTF-8");
    }
}
