/*
 * Looks up descriptions for fault codes through the cloud query service. query parses fault texts
 * from a JSON array into a brand, an ECU id and a decimal code list. It then posts them with the
 * user's language and session, and returns the service's whole reply serialized as JSON.
 */
package com.draronex.appcore.thirdservice;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.MiscUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class FaultCodeFinder {
    public static final String TAG = "FaultCodeFinder";
    private static FaultCodeFinder instance;

    /**
     * Lazily creates the single instance on the first call.
     */
    public static FaultCodeFinder getInstance() {
        if (instance == null) {
            instance = new FaultCodeFinder();
        }
        return instance;
    }

    private FaultCodeFinder() {

    }

    public String query(ApplicationContext applicationContext, JSONArray jsonArray) throws Exception {
        String result = "";
        // Without a context, a session manager or an enabled session, the method throws
        // JSONException instead of returning.
        if (applicationContext != null &&
                applicationContext.getSessionManager() != null &&
                applicationContext.getSessionManager().isSessionEnable()) {
            applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
            String lang = MiscUtils.reverseCulture(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
            String errorList = "";
            String brand = "";
            String ecu = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                String topologyFaultCode = jsonArray.getJSONObject(i).getString("text");
                Log.i(TAG, "topologyFaultCode: " + topologyFaultCode);
                // Only entries holding all three keys are used, and the split relies on the order
                // BRAND, ECUID, FORMAT. E.g. "BRAND=AB&ECUID=0x01,x&FORMAT=a#1F" splits into
                // BRAND, AB&ECUID, 0x01,x&FORMAT and a#1F, giving brand AB, ecu 1 and code 31.
                if (!TextUtils.isEmpty(topologyFaultCode) && topologyFaultCode.contains("BRAND=") && topologyFaultCode.contains("ECUID=") && topologyFaultCode.contains("FORMAT=")) {
                    String[] text = topologyFaultCode.split("=");
                    // Brand and ECU come from the first matching entry only; later entries add
                    // just their codes.
                    if (TextUtils.isEmpty(brand)) {
                        brand = text[1].substring(0, text[1].indexOf("&"));
                    }
                    if (TextUtils.isEmpty(ecu)) {
                        // Skips the two-character prefix and parses the hex digits up to the first
                        // comma, storing the value as a decimal string.
                        ecu = "" + Integer.parseInt(text[2].substring(2, text[2].indexOf(",")), 16);
                    }
                    // The code is the hex text after the last '#', appended in decimal with a
                    // trailing comma.
                    errorList += Integer.parseInt(text[3].substring(text[3].lastIndexOf("#") + 1), 16) + ",";
                }
            }
            // Drops the final comma; with no matching entry errorList is empty and substring
            // throws StringIndexOutOfBoundsException.
            errorList = errorList.substring(0, errorList.length() - 1);

            String content = String.format(Locale.ENGLISH, "brand=%s&ecu=%s&dtcValue=%s&lang=%s", brand, ecu, errorList, lang);
            Log.i(TAG, "topologyFaultCode: " + content);
            String session = applicationContext.getSessionManager().getSessionID();
            String cultureinfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
            NetPadCloudAuthService service = applicationContext.getApplicationUpdater().getAuthService();
            CallServiceParameter parameter = new CallServiceParameter();
            parameter.ServiceName = "draronex-pubquery";
            parameter.Invoke = "/malCode/findCode";
            parameter.Content = content;
            parameter.ContentType = "application/x-www-form-urlencoded;charset=utf-8";
            parameter.SessionID = session;
            parameter.CultureInfo = cultureinfo;
            OperatingResult<String> operatingResult = service.CallService(parameter, new TypeReference<OperatingResult<String>>() {
            });
            // A null reply is reported as JSONException; any non-null reply, including an error
            // reply, is returned in its JSON form.
            if (operatingResult == null) {
                throw new JSONException("Query error.");
            } else {
                result = JSON.toJSONString(operatingResult);
            }

        }else {
            throw new JSONException("Query error.");
        }
        return result;
    }


}
