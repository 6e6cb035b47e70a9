/*
 * Keeps the locally stored ADAS activation profile in step with the cloud service. Callers read
 * the stored profile through getAdasActivationStatus, which also queues a background state query
 * on the schedule thread when none is pending. handleMessage runs that query, and
 * doQueryAdasActivation then clears, creates or marks active the profile kept in the application
 * settings, depending on the reply. An atomic flag shared by the calling thread and the handler
 * thread is set while a query is queued or running, and no new query is queued while it is set.
 * activateAdas and saveAdasCfg skip the schedule thread and go straight to the service and the
 * settings.
 */
package com.draronex.appcore.adas;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdasQueryStateServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdasManager extends ScheduleMachine {

    public final static String TAG = "AdasManager";
    private final static int WHAT_QUERY_ADAS_ACTIVATE = 0x0;

    private ApplicationEnvironment environment;

    /**
     * True from just before a query message is sent until handleMessage has finished with it.
     */
    private AtomicBoolean mIsQueryAdasActivation = new AtomicBoolean(false);

    public AdasManager(ApplicationEnvironment environment) {
        super("AdasManager$1");
        this.environment = environment;
    }

    /**
     * Returns the stored profile without waiting. Any query started here runs later on the
     * schedule thread, so its effect shows only in later calls. The result may be null, a case
     * doQueryAdasActivation also checks for.
     */
    public AdasProfile getAdasActivationStatus() {
        if (!mIsQueryAdasActivation.get()) {
            queryAdasActivation();
        }

        return environment.getSettings().getAdasProfile();
    }

    private void queryAdasActivation() {
        // Starts the schedule thread on first use so that a handler can exist below.
        this.startIfNecessary();

        Handler handler = this.getScheduleHandlerIfAvailable();
        // Without a handler nothing is queued and the flag stays false, so the next status read
        // tries again.
        if (handler == null) {
            return;
        }

        try {
            AdasQueryStateParameter parameter = new AdasQueryStateParameter();
            parameter.SessionID = environment.getUser().SessionID;
            parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
            parameter.PadSerialNo = environment.getSettings().getUserProfile().getSerialNo();
            // Set before sending because the handler clears the flag after processing; setting it
            // after the send could let the clear run first and leave the flag stuck at true.
            mIsQueryAdasActivation.set(true);

            Message msg = handler.obtainMessage(WHAT_QUERY_ADAS_ACTIVATE);
            msg.obj = parameter;
            // Delivered to handleMessage on the schedule thread after a 10 ms delay.
            handler.sendMessageDelayed(msg, 10);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Builds a new client for each call from the cloud URI in the model profile, so a changed URI
     * takes effect on the next request.
     */
    private NetPadCloudAuthService getAuthService() {
        String serviceUrl = environment.getSettings().getModelProfile().getCloudPadServiceUri();
        return new NetPadCloudAuthService(serviceUrl);
    }

    /**
     * Runs synchronously on the caller's thread, unlike the state query, and does not change the
     * stored profile.
     */
    public OperatingResult<AdasActivateServiceResult> activateAdas(AdasActivateParameter parameter) {
        NetPadCloudAuthService service = getAuthService();
        return service.activateAdas(parameter);
    }

    public void saveAdasCfg(AdasProfile cfg) {
        environment.getSettings().setAdasProfile(cfg);
    }

    private void startIfNecessary() {
        if (isRunning()) {
            return;
        }

        start();
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == WHAT_QUERY_ADAS_ACTIVATE) {
            doQueryAdasActivation((AdasQueryStateParameter) msg.obj);
            // Cleared only after the query is done, so getAdasActivationStatus does not queue a
            // second one in the meantime.
            mIsQueryAdasActivation.set(false);
        }
    }

    /**
     * Reconciles the stored profile with the server reply. Error 404 clears it, and error 0 with a
     * matching pad creates or validates it. A null result or any other error code leaves it
     * unchanged.
     */
    private void doQueryAdasActivation(AdasQueryStateParameter parameter) {
        NetPadCloudAuthService service = getAuthService();
        OperatingResult<AdasQueryStateServiceResult> result = service.queryAdasState(parameter);
        if (result == null) {
            return;
        }

        if (404 == result.ErrorCode) {
            //The adas is not registered on the server, clear the local information.
            environment.getSettings().clearAdasProfile();
        } else if (result.ErrorCode == 0) {
            //The current pad has no bound adas data.
            if (result.Result == null
                    || result.Result.PadSerialNo == null
                    || result.Result.Parts == null
                    || result.Result.Parts.isEmpty()) {
                // When nothing is bound on the server, the local profile is kept as it is and not
                // cleared.
                return;
            }

            //The pad serial no should be equal with the register serial no.
            if (!TextUtils.equals(result.Result.PadSerialNo, environment.getSettings().getUserProfile().getSerialNo())) {
                // A reply for a different pad serial is ignored, and the stored profile is kept.
                Log.d(TAG, "the register adas's pad serial number is not equal to the current pad serial number");
                return;
            }

            AdasProfile adasProfile = environment.getSettings().getAdasProfile();
            if (adasProfile == null) {
                //If the current pad has no local adas information, create it with no activate code.
                adasProfile = new AdasProfile();
                // Only the first bound part is recorded. It is saved with an empty activate code
                // and marked active.
                AdasQueryStateServiceResult.AdasData adasData = result.Result.Parts.get(0);
                adasProfile.setDeviceSerialNo(result.Result.PadSerialNo);
                adasProfile.setSerialNo(adasData.PartSerialNo);
                adasProfile.setDatetime(adasData.BindDateTime);
                adasProfile.setActivateCode("");
                adasProfile.setActivate(true);
                saveAdasCfg(adasProfile);
            } else {
                // The stored profile stays only if its part serial appears among the server's
                // parts and its device serial equals the pad serial the server returned. For
                // example, with server parts [P1, P2], a cached part P2 with a matching pad is
                // kept, but a cached P3 is cleared.
                boolean isExisted = false;
                for (AdasQueryStateServiceResult.AdasData adasData : result.Result.Parts) {
                    if (TextUtils.equals(adasData.PartSerialNo, adasProfile.getSerialNo())) {
                        isExisted = true;
                        break;
                    }
                }

                if (!TextUtils.equals(result.Result.PadSerialNo, adasProfile.getDeviceSerialNo())) {
                    Log.d(TAG, "the register adas's serial number is not equal to the cache serial number,may be the data has modify by other!!!");
                    isExisted = false;
                }

                if (!isExisted) {
                    Log.d(TAG, "the adas's information is not valid");
                    //Clear the local adas information.
                    environment.getSettings().clearAdasProfile();
                } else {
                    // Saved only when the flag changes, so a profile that is already active is not
                    // rewritten.
                    if (!adasProfile.isActivate()) {
                        adasProfile.setActivate(true);
                        saveAdasCfg(adasProfile);
                    }
                }
            }
        }
    }
}
