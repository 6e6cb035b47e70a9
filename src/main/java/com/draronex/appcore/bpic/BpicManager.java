/*
 * Decides whether a diagnostic value id is marked BPIC, and builds a BPIC web URL for it. Both use
 * a configuration JSON file that doInit downloads from a cloud service. Init posts MSG_INIT to the
 * schedule machine's handler after a delay, and handleMessage then runs doInit. doInit waits,
 * retrying every 5000 ms, until a user is present, then writes the service reply to the
 * configuration file. isBPIC caches that file's text in json on first use. appendBPICUrl rereads
 * the file on every call and also needs the current package and session.
 */
package com.draronex.appcore.bpic;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BpicManager extends ScheduleMachine {
    private ApplicationContext applicationContext;
    private ApplicationEnvironment environment;
    private final static int MSG_INIT = 0;
    /**
     * Cached configuration text, filled by isBPIC only while empty. Once it holds text it is kept
     * for this instance's life, so later rewrites of the file are not seen by isBPIC.
     */
    private String json;
    /**
     * Read once from the model profile in the constructor; when false, Init does nothing and no
     * download is ever scheduled.
     */
    private boolean supportBPIC;

    public BpicManager(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        environment = applicationContext.getEnvironmentBuilder().getEnvironment();
        supportBPIC = environment.getSettings().getModelProfile().getSupportBPIC();
    }

    /**
     * Returns true only if the cached JSON has "code" equal to 0 and some entry of its "data"
     * array has a "valueId" equal to the argument. Example: {"code":0,"data":[{"valueId":"A1"}]}
     * with "A1" gives true, and with "B2" gives false. A missing key or malformed text throws
     * JSONException and gives false.
     */
    public boolean isBPIC(String valueId) {
        if (TextUtils.isEmpty(json)){
            File file = new File(ProfileFileManager.getProfileCONFIGURATION(ContextHolder.getContext()));
            json = FileUtils.readAllText(file, "");
        }
        // The file may be absent or empty before the first download; this is treated as "not BPIC"
        // rather than an error.
        if (TextUtils.isEmpty(json)){
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            boolean content = false;
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray value = jsonObject.getJSONArray("data");
                for (int i = 0; i < value.length(); i++) {
                    JSONObject dtc = value.getJSONObject(i);
                    if (dtc.getString("valueId").equals(valueId)) {
                        content = true;
                        break;
                    }
                }
                return content;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the URL as query pairs packid, valueId, type=BPIC, sid, lang and time, in that order,
     * with values appended as given.
     */
    public String appendBPICUrl(String appID_text, String valueId_text) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://203.0.113.10:18111/index.html?");

        File file = new File(ProfileFileManager.getProfileCONFIGURATION(ContextHolder.getContext()));
        String json = FileUtils.readAllText(file, "");

        long time = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // only checks that the stored configuration is valid JSON (a missing one is not)
            new JSONObject(json == null ? "" : json);
            String packId = applicationContext.getDiagnosticPackageRunner().getProcessorContext().getCurrentPackage().getApplicationId();
            // Needs a logged-in session.
            String sessionID = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
            String culture = environment.getSettings().getUserProfile().getCulture();
            sb.append("packid=");
            sb.append(packId);
            sb.append("&");

            sb.append("valueId=");
            sb.append(valueId_text);
            sb.append("&");

            sb.append("type=");
            sb.append("BPIC");
            sb.append("&");

            sb.append("sid=");
            sb.append(sessionID);
            sb.append("&");

            sb.append("lang=");
            sb.append(culture);
            sb.append("&");

            sb.append("time=");
            // The time comes out like "2020-01-31 08:05:09", using the pattern above.
            sb.append(simpleDateFormat.format(time));
            Log.i(TAG, "appendBPICUrl+sb: packid=" + packId + "&valueId=" + valueId_text);
            return sb.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void handleMessage(Message msg) throws IOException {
        // Only MSG_INIT is acted on; any other message is ignored.
        if (msg.what == MSG_INIT) {
            doInit();
        }
    }

    /**
     * Delay is in milliseconds. startIfNecessary must run first so a schedule handler is available
     * to post to.
     */
    public void Init(int delay){
        if (!supportBPIC) {
            return;
        }
        startIfNecessary();
        Handler h = getScheduleHandlerIfAvailable();
        h.sendMessageDelayed(h.obtainMessage(MSG_INIT),delay);
    }
    private void doInit() {
        if (environment.getUser() == null){
            // No user yet, so it reschedules itself instead of calling the service without an
            // identity.
            Init(5000);return;
        }
        NetPadCloudAuthService service = new NetPadCloudAuthService(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());

        String sessionID = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
        CallServiceParameter parameter = new CallServiceParameter();
        parameter.ServiceName = "draronex.net.wx_diesel";
        parameter.Invoke = "/commonDiagsourcebind/diagsource";
        parameter.Content = "type=BPIC";
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.SessionID = sessionID;

        parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();

        OperatingResult<String> result = service.CallService(parameter, new TypeReference<OperatingResult<String>>() {
        });
        // The raw Result string is stored unchanged, and isBPIC and appendBPICUrl later parse it.
        String json = result.Result;
        String path = ProfileFileManager.getProfileCONFIGURATION(ContextHolder.getContext());
        FileUtils.writeFile(path, json, false, "");
        // The log line calls writeFile again to print its return value, so the write runs a second
        // time.
        Log.i(TAG, "doInit+FileUtils: " + FileUtils.writeFile(path, json, false, ""));
    }
    /**
     * Lets Init be called repeatedly, including the retries from doInit, without calling start()
     * on a machine that is already running.
     */
    private void startIfNecessary() {
        if (isRunning()) {
            return;
        }

        start();
    }
}
