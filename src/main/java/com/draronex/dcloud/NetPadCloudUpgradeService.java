/*
 * Wraps a set of remote upgrade-service actions as typed Java methods. Each method forwards an
 * action name and one argument to the inherited doInvoke, along with a fastjson TypeReference that
 * captures the full generic result type. The class keeps no state of its own. The constructor only
 * passes the service address up, and getTestServiceUri gives the base class this service's test
 * endpoint.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.AuLanguage;
import com.draronex.dcloud.models.DiagnosticDecouplingParameter;
import com.draronex.dcloud.models.DiagnosticDecouplingResult;
import com.draronex.dcloud.models.GetLanguageInfoParameter;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudUpgradeWebServiceParameter;
import com.draronex.dcloud.models.PartialUpdateResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.dcloud.models.ShortcutListModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;

import java.util.List;

public class NetPadCloudUpgradeService extends NetPadCloudService{


    public NetPadCloudUpgradeService(String cloudService) {
        super(cloudService);
    }

    public OperatingResult<List<UpdateSoftWithSecurity>> getUpdateListEx(GetUpdateListParameter param) {
        // The empty anonymous subclass body is what lets TypeReference keep the nested generic
        // arguments after erasure, so the result can be decoded as a list of
        // UpdateSoftWithSecurity rather than raw maps.
        return doInvoke("GetUpdateListEx", param, new TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>>() {
        }, 0, 0);
    }
    /**
     * Calls the same remote action as the overload above but sends a bare custom-number string
     * instead of a parameter object; both decode to the same result type.
     */
    public OperatingResult<List<UpdateSoftWithSecurity>> getUpdateListEx(String customNumber) {
        return doInvoke("GetUpdateListEx", customNumber, new TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>>() {
        }, 0, 0);
    }

    public OperatingResult<List<PartialUpdateResult>> getPartialPackage(String format){
        // The format string is sent as the whole argument, so the caller must already have
        // serialized whatever the action expects.
        return doInvoke("GetPartialPackage", format, new TypeReference<OperatingResult<List<PartialUpdateResult>>>(){}, 0, 0);
    }

    public OperatingResult<Boolean> savePackageUpgradeRecord(String format){
        return doInvoke("SavePackageUpgradeRecord", format, new TypeReference<OperatingResult<Boolean>>(){}, 0, 0);
    }

    public OperatingResult<List<AuLanguage>> getLanguageInfo(GetLanguageInfoParameter param) {
        return doInvoke("GetLanguageInfo", param, new TypeReference<OperatingResult<List<AuLanguage>>>() {
        }, 0, 0);
    }

    @Deprecated
    public OperatingResult<List<ShortcutListModel>> GetShortcutList(PadCloudUpgradeWebServiceParameter param){
        // Uses the generic upgrade parameter type rather than a dedicated one.
        return doInvoke("GetShortcutList", param, new TypeReference<OperatingResult<List<ShortcutListModel>>>(){}, 0, 0);
    }

    public OperatingResult<ProductManualResult> getLatestProductPdf(GetLatestProductPdfParameter param){
        // The Java name and the remote action differ: this invokes GetHelpManual.
        return doInvoke("GetHelpManual", param, new TypeReference<OperatingResult<ProductManualResult>>(){}, 0, 0);
    }

    public OperatingResult<List<DiagnosticDecouplingResult>> getDiagnosticDecouplingConfig(DiagnosticDecouplingParameter param){
        // The Java name and the remote action differ: this invokes GetProductFunction.
        return doInvoke("GetProductFunction", param, new TypeReference<OperatingResult<List<DiagnosticDecouplingResult>>>() {},0,0);
    }

    @Override
    protected String getTestServiceUri() {
        // Supplied to the base class through its test-endpoint hook.
        return "http://203.0.113.2:7001/UpgradeService.asmx/";
    }
}
