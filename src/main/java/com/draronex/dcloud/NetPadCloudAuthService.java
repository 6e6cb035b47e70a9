/*
 * Wraps each operation of the authentication web service as a typed call: every method passes the
 * operation name, its parameter object and an anonymous TypeReference to the inherited doInvoke,
 * which builds the address with fetchServiceUri and parses the reply into the nested
 * OperatingResult type. CallService and OnlineSCallService are the generic relays;
 * DiagConfigService, IBMConfigService and EcuDataQCService reach their back-end services through
 * CallService after filling ServiceName, Invoke and ContentType. queryAreaAllowInfo and
 * requestLingPaoCertificate are CallService with a fixed reply type. Every doInvoke call here
 * passes 0 and 0 as its last two arguments.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdasQueryStateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.EmailCheckResult;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.EmulateServiceResult;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceResult;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.PhoneCheckCodeResult;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.TranslateResult;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.dcloud.models.ValidateContactWayResult;

/**
 * Client for the authentication web service (AuthService.asmx): session, activation and
 * subscription calls, reports, and CallService, which hands a request on to a named back-end
 * service and returns that service's reply in Result. Each method posts to the remote operation
 * of the same name.
 */
public class NetPadCloudAuthService extends NetPadCloudService {

    /**
     * cloudServiceUri is the real base address; fetchServiceUri appends each operation name to it,
     * adding a "/" when neither side has one.
     */
    public NetPadCloudAuthService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public OperatingResult<LoginServiceResult> login(LoginServiceParameter param) {
        // The empty braces make an anonymous subclass, so fastjson can read the full generic type,
        // OperatingResult<LoginServiceResult>, at run time; a plain class literal would lose the
        // type argument.
        return doInvoke("Login", param, new TypeReference<OperatingResult<LoginServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<ActivateServiceResult> activateAccount(ActivateParameter param) {
        // The operation strings must match the service's names exactly, e.g. "ActivateAccount",
        // because they become the last segment of the URL.
        return doInvoke("ActivateAccount", param, new TypeReference<OperatingResult<ActivateServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<ThirdActivateAccountServiceResult> thirdActivateAccount(ThirdActivateAccountParameter param) {
        return doInvoke("ThirdActivateAccount", param, new TypeReference<OperatingResult<ThirdActivateAccountServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<ActivateSubscriptionServiceResult> activateSubscriptionService(ActivateSubscriptionServiceParameter param) {
        return doInvoke("ActivateSubscriptionService", param, new TypeReference<OperatingResult<ActivateSubscriptionServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<AdasActivateServiceResult> activateAdas(AdasActivateParameter param) {
        return doInvoke("ActivateAdas", param, new TypeReference<OperatingResult<AdasActivateServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<AdasQueryStateServiceResult> queryAdasState(AdasQueryStateParameter param) {
        return doInvoke("QueryAdasState", param, new TypeReference<OperatingResult<AdasQueryStateServiceResult>>() {
        }, 0, 0);
    }

    /**
     * These three Java names start with a capital letter as the operation names do; renaming them
     * changes only the Java API, while the string argument fixes the remote operation.
     */
    public OperatingResult<PhoneCheckCodeResult> SendPhoneCheckCode(PhoneCheckCodeParameter param) {
        return doInvoke("SendPhoneCheckCode", param, new TypeReference<OperatingResult<PhoneCheckCodeResult>>() {
        }, 0, 0);
    }

    public OperatingResult<EmailCheckResult> SendEmailCheckCode(EmailCheckParmeter param) {
        return doInvoke("SendEmailCheckCode", param, new TypeReference<OperatingResult<EmailCheckResult>>() {
        }, 0, 0);
    }

    public OperatingResult<ValidateContactWayResult> ValidateContactWay(ValidateContactWayParameter param) {
        return doInvoke("ValidateContactWay", param, new TypeReference<OperatingResult<ValidateContactWayResult>>() {
        }, 0, 0);
    }

    public OperatingResult<CheckAppVersionServiceResult> checkAppVersion(CheckAppVersionServiceParameter param) {
        return doInvoke("CheckAppVersion", param, new TypeReference<OperatingResult<CheckAppVersionServiceResult>>() {
        }, 0, 0);
    }

    /**
     * The parameter is a request JSON already prepared with getRequestParameterString.
     */
    public OperatingResult<BooleanServiceResult> reportVersionInfo(String param) {
        // Takes text rather than a model object, unlike the other report calls.
        return doInvoke("ReportVersionInfo", param, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }

    /**
     * ReportDiagnoseRecord, ReportVIN and ReportLocation all answer with a BooleanServiceResult
     * inside OperatingResult.
     */
    public OperatingResult<BooleanServiceResult> reportDiagnoseRecord(ReportDiagnoseRecordServiceParameter param) {
        return doInvoke("ReportDiagnoseRecord", param, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<BooleanServiceResult> reportVIN(ReportVINServiceParameter param) {
        return doInvoke("ReportVIN", param, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<BooleanServiceResult> reportLocation(ReportLocationServiceParameter param) {
        return doInvoke("ReportLocation", param, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }

    /**
     * Emulate and GetEmulateState are separate operations with separate parameter models; this
     * class keeps no fields between calls, so the caller carries whatever links a request to its
     * state query.
     */
    public OperatingResult<EmulateServiceResult> emulate(EmulateServiceParameter param) {
        return doInvoke("Emulate", param, new TypeReference<OperatingResult<EmulateServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<GetEmulateStateServiceResult> getEmulateState(GetEmulateStateServiceParameter param) {
        return doInvoke("GetEmulateState", param, new TypeReference<OperatingResult<GetEmulateStateServiceResult>>() {
        }, 0, 0);
    }

    /**
     * Nothing here checks the languages or the text length of the TranslateParameter before
     * sending it.
     */
    public OperatingResult<TranslateResult> getTransResults(TranslateParameter param) {
        return doInvoke("GetTransResults", param, new TypeReference<OperatingResult<TranslateResult>>() {
        }, 0, 0);
    }

    public OperatingResult<OSSBaseModel> getAuthInfo(GetAuthFileParameter param) {
        return doInvoke("GetAuthInfo", param, new TypeReference<OperatingResult<OSSBaseModel>>() {
        }, 0, 0);
    }

    public OperatingResult<StringServiceResult> getDaidaLibUrl(PadCloudWebServiceParameter param) {
        return doInvoke("GetDaidaLibUrl", param, new TypeReference<OperatingResult<StringServiceResult>>() {
        }, 0, 0);
    }

    public OperatingResult<FeedBackResult> feedbackCommit(FeedBackParameter param) {
        return doInvoke("FeedbackCommit", param, new TypeReference<OperatingResult<FeedBackResult>>() {
        }, 0, 0);
    }

    /**
     * Hands the request to the back-end service param.ServiceName at param.Invoke; that service's
     * reply comes back in Result, parsed as typeReference says.
     */
    public <T> OperatingResult<T> CallService(CallServiceParameter param, TypeReference<OperatingResult<T>> typeReference) {
        // The remote operation is always "CallService"; only the fields of param select the
        // back-end service, so a caller sets ServiceName and Invoke first.
        // DiagConfigService.getConfigOper, for one, sets ServiceName "draronex.net.diagconfig" and
        // Invoke "/diag_config/oper" before calling here.
        return doInvoke("CallService", param, typeReference, 0, 0);
    }

    /**
     * CallService for the online diagnosis services (draronex.net.online_s*).
     */
    public <T> OperatingResult<T> OnlineSCallService(CallServiceParameter param, TypeReference<OperatingResult<T>> typeReference) {
        // Same relay shape as CallService, with a different remote operation and the caller's own
        // TypeReference.
        return doInvoke("OnlineSCallService", param, typeReference, 0, 0);
    }

    /**
     * A CallService to the zone rule service the caller names in param.
     */
    public OperatingResult<AreaAllowInfoServiceResult> queryAreaAllowInfo(CallServiceParameter param) {
        // No service fields are set here, so the caller fills ServiceName, Invoke and Content
        // before calling.
        return CallService(param, new TypeReference<OperatingResult<AreaAllowInfoServiceResult>>() {
        });
    }

    /**
     * A CallService to the OEM proxy the caller names in param; the proxy's reply wraps the
     * certificate service's reply, so the certificate is Result.Result.Result.
     */
    public OperatingResult<OperatingResult<OperatingResult<LingPaoCertificateResult>>> requestLingPaoCertificate(CallServiceParameter param) {
        // Each OperatingResult layer has its own outcome: the outer one for the relay call, the
        // middle one for the proxy, the inner one for the certificate service.
        return CallService(param, new TypeReference<OperatingResult<OperatingResult<OperatingResult<LingPaoCertificateResult>>>>() {
        });
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.2:7001/AuthService.asmx/";
    }
}
