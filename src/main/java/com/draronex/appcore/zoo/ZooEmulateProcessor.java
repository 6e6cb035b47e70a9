/*
 * Runs cloud emulation requests for the current zoo message on an executor thread. doProcess first
 * checks the current session. Without a valid session it records code 20004, unlocks, notifies the
 * front end and starts a login, and submits nothing. With one it builds an EmulateServiceParameter
 * from the request and submits a MainRunnable. For the FLAG_EMULATE zoo type that runnable calls
 * emulate and then polls the state once after a fixed wait; for the other type it either submits a
 * request or looks up an earlier one, depending on the header state. The runnable turns the result
 * into a binary body on the shared message and sends it to DAVM with selected index 0xFFFA.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.EmulateServiceResult;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.ByteUtils;

import java.io.UnsupportedEncodingException;

public class ZooEmulateProcessor extends ZooProcessorBase {
    /**
     * Gets its parameter and VIN before submission, and reads the outer processor's current zoo
     * and shared messages while it runs on the executor thread.
     */
    class MainRunnable implements Runnable {
        private EmulateServiceParameter parameter;
        private String vin;

        public EmulateServiceParameter getParameter() {
            return parameter;
        }

        public void setParameter(EmulateServiceParameter parameter) {
            this.parameter = parameter;
        }

        public String getVin() {
            return vin;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

        /**
         * Each call builds a new service client from the profile's cloud pad URI.
         */
        private OperatingResult<EmulateServiceResult> doEmulate() {
            NetPadCloudAuthService service = new NetPadCloudAuthService(
                    getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
            return service.emulate(getParameter());
        }

        /**
         * Polls with the request id (Result.Data) and session id returned by emulate; the culture
         * is fixed to en-US.
         */
        private OperatingResult<GetEmulateStateServiceResult> doGetEmulateState(OperatingResult<EmulateServiceResult> emulateServiceResult) {
            NetPadCloudAuthService service = new NetPadCloudAuthService(
                    getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
            GetEmulateStateServiceParameter parameter = new GetEmulateStateServiceParameter();
            parameter.AlgNo = getParameter().AlgNo;
            parameter.CultureInfo = "en-US";
            parameter.ReqId = emulateServiceResult.Result.Data;
            parameter.SessionID = emulateServiceResult.Result.SessionID;
            return service.getEmulateState(parameter);
        }

        /**
         * Polls with a request id looked up earlier, taking the session id from the current
         * session and the culture from the submitted parameter.
         */
        private OperatingResult<GetEmulateStateServiceResult> doGetEmulateState(String reqId) {
            NetPadCloudAuthService service = new NetPadCloudAuthService(
                    getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
            OperatingResult<LoginServiceResult> loginServiceResultOperatingResult = getContext().getSessionManager().getCurrentSession();

            GetEmulateStateServiceParameter parameter = new GetEmulateStateServiceParameter();
            parameter.AlgNo = getParameter().AlgNo;
            parameter.CultureInfo = getParameter().CultureInfo;
            parameter.ReqId = reqId;
            parameter.SessionID = loginServiceResultOperatingResult.Result.SessionID;
            return service.getEmulateState(parameter);
        }

        /**
         * Example: code 3 with "Emulate 20001(N/A)" (18 bytes) gives a 20-byte body: 3, the text,
         * then 0; only the low byte of the code is kept.
         */
        private byte[] buildDavmBody(int errorCode, String errString) {
            byte[] errBytes = null;
            try {
                errBytes = errString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // ignored..
            }
            // 1-byte code, then the null-terminated message
            int len = 1 + (errBytes == null ? 0 : errBytes.length) + 1;
            byte[] body = new byte[len];
            body[0] = (byte) (errorCode & 0xFF);
            if (errBytes != null)
                System.arraycopy(errBytes, 0, body, 1, errBytes.length);
            body[len - 1] = 0;
            return body;
        }

        /**
         * Body codes: 0 followed by result data on success, 1 for errors reported by the server, 3
         * when a call gives no usable result.
         */
        private void processFlag2() {
            byte[] davmBody;
            OperatingResult<EmulateServiceResult> emulateServiceResult = doEmulate();
            if (emulateServiceResult != null) {
                // An ErrorCode of zero or less counts as a completed call; a positive Result.Code
                // is then a server-side error and is reported with code 1 and an "EF" tag.
                if (emulateServiceResult.ErrorCode <= 0) {
                    if (emulateServiceResult.Result.Code > 0) { // 服务器返回错误
                        davmBody = buildDavmBody(1, getCurrentZooMessage().cloudServiceState.serviceName + " 20002(EF" + emulateServiceResult.Result.Code + ")");
                    } else {
                        try {
                            // A fixed four-second wait before the single state poll; an interrupt
                            // only ends the wait early.
                            Thread.sleep(4000);
                        } catch (InterruptedException exxx) {
                            // ignored..
                        }
                        OperatingResult<GetEmulateStateServiceResult> getEmulateStateServiceResult =
                                doGetEmulateState(emulateServiceResult);
                        if (getEmulateStateServiceResult != null) {
                            if (getEmulateStateServiceResult.ErrorCode == 0) {
                                if (getEmulateStateServiceResult.Result.Code == 0) {
                                    // Data 3 means the emulation is finished: Msg is converted
                                    // with ByteUtils.convertCBinary and prefixed with 0, so a
                                    // 10-byte result gives an 11-byte body.
                                    if (getEmulateStateServiceResult.Result.Data == 3) { // OK
                                        byte[] backupFile = ByteUtils.convertCBinary(getEmulateStateServiceResult.Result.Msg);
                                        davmBody = new byte[1 + backupFile.length];
                                        davmBody[0] = 0;
                                        System.arraycopy(backupFile, 0, davmBody, 1, davmBody.length - 1);
                                    } else {
                                        // Any other Data value is reported with code 1 and the
                                        // value in the text.
                                        davmBody = buildDavmBody(1, "GetEmulateState 20003(EF"
                                                + getEmulateStateServiceResult.Result.Data + ")");
                                    }
                                } else {
                                    davmBody = buildDavmBody(1, "GetEmulateState 20003("
                                            + getEmulateStateServiceResult.Result.Code + ")");
                                }
                            } else {
                                davmBody = buildDavmBody(3, "GetEmulateState 20002" + (getEmulateStateServiceResult != null ? getEmulateStateServiceResult.ErrorCode : "(N/A)"));
                            }
                        } else {
                            // Reached when the poll returns nothing; the text ends in "(N/A)".
                            davmBody = buildDavmBody(3, "GetEmulateState 20002" + (getEmulateStateServiceResult != null ? getEmulateStateServiceResult.ErrorCode : "(N/A)"));
                        }
                    }
                } else {
                    davmBody = buildDavmBody(3, getCurrentZooMessage().cloudServiceState.serviceName + " 20002(" + emulateServiceResult.ErrorCode + ")");
                }
            } else {
                davmBody = buildDavmBody(3, getCurrentZooMessage().cloudServiceState.serviceName + " 20001(N/A)");
            }
            getCurrentSharedMessage().setBody(davmBody);
        }

        /**
         * A header state above zero looks up an existing request; zero submits a new emulation and
         * keeps its request id.
         */
        private void processFlag3() {
            int dataAsFlag3_Get = getCurrentSharedMessage().getHeader().getFixedHeader().getState();
            byte[] davmBody;
            if (dataAsFlag3_Get > 0) {
                String reqId = queryRequest();
                if (TextUtils.isEmpty(reqId)) {
                    // With no request id found, the reply is the single byte 4.
                    davmBody = new byte[]{4};
                } else {
                    OperatingResult<GetEmulateStateServiceResult> getEmulateStateServiceResult =
                            doGetEmulateState(reqId);
                    if (getEmulateStateServiceResult != null) {
                        if (getEmulateStateServiceResult.ErrorCode == 0) {
                            if (getEmulateStateServiceResult.Result.Code == 0) {
                                // Here Msg is copied into the body as is, after a 0 byte, with no
                                // conversion step.
                                if (getEmulateStateServiceResult.Result.Data == 3) { // OK
                                    davmBody = new byte[1 + getEmulateStateServiceResult.Result.Msg.length];
                                    davmBody[0] = 0;
                                    System.arraycopy(getEmulateStateServiceResult.Result.Msg, 0, davmBody, 1, davmBody.length - 1);
                                } else {
                                    // Data 4 is reported with code 5; any other value that is not
                                    // finished is reported with code 6 and marked "Running".
                                    if (getEmulateStateServiceResult.Result.Data == 4) {
                                        davmBody = buildDavmBody(5, "GetEmulateState 20003(EF"
                                                + getEmulateStateServiceResult.Result.Data + ")");
                                    } else {
                                        davmBody = buildDavmBody(6, "GetEmulateState 20003(EF"
                                                + getEmulateStateServiceResult.Result.Data + ") Running");
                                    }
                                }
                            } else {
                                davmBody = buildDavmBody(5, "GetEmulateState 20003("
                                        + getEmulateStateServiceResult.Result.Code + ")");
                            }
                        } else {
                            davmBody = buildDavmBody(3, "GetEmulateState 20002" + (getEmulateStateServiceResult != null ? getEmulateStateServiceResult.ErrorCode : "(N/A)"));
                        }
                    } else {
                        davmBody = buildDavmBody(3, "GetEmulateState 20002" + (getEmulateStateServiceResult != null ? getEmulateStateServiceResult.ErrorCode : "(N/A)"));
                    }
                }
            } else {
                OperatingResult<EmulateServiceResult> emulateServiceResult = doEmulate();
                if (emulateServiceResult != null) {
                    if (emulateServiceResult.ErrorCode <= 0) {
                        if (emulateServiceResult.Result.Code > 0) { // 服务器返回错误
                            // On this path a server-side error is reported with code 4, not the 1
                            // used by processFlag2.
                            davmBody = buildDavmBody(4, getCurrentZooMessage().cloudServiceState.serviceName + " 20002(EF" + emulateServiceResult.Result.Code + ")");
                        } else {
                            // An accepted submission hands its request id to storeRequest and
                            // replies with the single byte 0.
                            storeRequest(emulateServiceResult.Result.Data);
                            davmBody = new byte[]{0};
                        }
                    } else {
                        davmBody = buildDavmBody(3, getCurrentZooMessage().cloudServiceState.serviceName + " 20002(" + emulateServiceResult.ErrorCode + ")");
                    }
                } else {
                    davmBody = buildDavmBody(3, getCurrentZooMessage().cloudServiceState.serviceName + " 20001(N/A)");
                }
            }
            getCurrentSharedMessage().setBody(davmBody);
        }

        private void storeRequest(String reqId) {
            getVin();
            String algNo = getParameter().AlgNo;
        }

        private String queryRequest() {
            getVin();
            String algNo = getParameter().AlgNo;

            return null;
        }

        @Override
        public void run() {
            // The zoo type chooses the flow; both flows set the body, which is then sent with
            // selected index 0xFFFA.
            if (getCurrentZooMessage().zooType == ZooProcessorFactory.FLAG_EMULATE) {
                processFlag2();
            } else {
                processFlag3();
            }
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
        }

    }


    @Override
    protected void doProcess(ByteUtils.Finder finder) {
        // Created once per message; its service name prefixes the error texts built in the
        // runnable.
        if (getCurrentZooMessage().cloudServiceState == null) {
            getCurrentZooMessage().cloudServiceState = new ZooMessage.CloudServiceState();
            getCurrentZooMessage().cloudServiceState.serviceName = "Emulate";
        }

        OperatingResult<LoginServiceResult> loginServiceResultOperatingResult = getContext().getSessionManager().getCurrentSession();
        // The session counts as invalid when it is missing, has a positive ErrorCode or has no
        // result.
        if (loginServiceResultOperatingResult == null || loginServiceResultOperatingResult.ErrorCode > 0 || loginServiceResultOperatingResult.Result == null) {
            getCurrentZooMessage().cloudServiceState.code = 20004;
            getCurrentZooMessage().cloudServiceState.subCode = 0;
            getCurrentZooMessage().cloudServiceState.subCodeText = "session invalid";
            // On this path no runnable is submitted and nothing is sent to DAVM from here; the
            // front end gets the 20004 state and a login is started.
            getProcessorContext().unlock(65532);
            getMessageNotifier().sendMessageToFrontEnd(
                    JSON.toJSONString(getCurrentZooMessage()),
                    0x11);
            getContext().getSessionManager().login();
        } else {
            MainRunnable runnable = new MainRunnable();

            EmulateServiceParameter parameter = new EmulateServiceParameter();
            parameter.CultureInfo = "en-US";
            parameter.SessionID = loginServiceResultOperatingResult.Result.SessionID;
            // Request layout: for FLAG_EMULATE, AlgNo and then the parameter array; otherwise VIN,
            // AlgNo, and the array only when the header state is 0, the same value processFlag3
            // later reads to choose its branch.
            if (getCurrentZooMessage().zooType == ZooProcessorFactory.FLAG_EMULATE) {
                parameter.AlgNo = finder.nextCString("UTF-8");
                parameter.AlgParam = finder.nextArray();
            } else {
                int dataAsFlag3_Get = getCurrentSharedMessage().getHeader().getFixedHeader().getState();
                runnable.setVin(finder.nextCString("UTF-8"));
                parameter.AlgNo = finder.nextCString("UTF-8");
                if (dataAsFlag3_Get == 0) { // 传算法参数
                    parameter.AlgParam = finder.nextArray();
                }
            }
            // Queueing is turned off for both request types.
            parameter.EnableQueue = false;

            runnable.setParameter(parameter);

            // Submission returns at once; the reply to DAVM is sent later from run on the executor
            // thread.
            getExecutors().submit(runnable);
        }
    }

}
