/*
 * Holds a device model's configuration: cloud service URIs, mail settings, serial port names,
 * locale and unit lists, and many optional feature flags. It converts that configuration to and
 * from JSON with fastjson. Every field setter apart from setChanged compares the incoming value
 * with the stored one and raises the instance's changed flag on the first difference, and the flag
 * stays set until setChanged clears it. fromJSON turns stored text into an instance, and the
 * static upgrade then overwrites that instance's fields from a default profile, returning whether
 * anything was replaced. Three static values are kept out of the JSON and are shared by all
 * instances.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

/**
 * Instances start with every field null, except supportSubscriptionService, which starts true, and
 * changed, which starts false. So on a fresh object the first non-null value given to any setter
 * raises changed, unless true is passed to setSupportSubscriptionService. Under Java serialization
 * the static fields are left out, but changed is carried along because it is not transient.
 */
public class ModelProfile implements Serializable {
    /**
     * Service address strings. Each setter compares them with String.equals, which is
     * case-sensitive, and upgrade replaces each one with the default's value whenever the stored
     * value is null or unequal.
     */
    private String cloudPadServiceUri;
    private String cloudUpgradeServiceUri;
    private String cloudOSSServiceUri;
    private String cloudOSSUploadBaseUri;
    private String cloudLogServiceUri;
    private String cloudEcuDataBaseUri;
    private String cloudCheckUIUri;

    /**
     * Mail settings. upgrade replaces each of these with the default's value unless the two
     * already match, so a stored mail setting never survives a differing default.
     */
    private String mailHost;
    private Integer mailPort;
    private String mailAccount;
    private String mailPassword;

    private String staticResourceBaseUri;

    private String idmUrlHead;

    /**
     * These arrays and the map are held by reference. Their setters compare identity rather than
     * contents, and upgrade fills them only when they are null, so stored values survive even when
     * the defaults differ.
     */
    private String[] ttys;
    private String[] selfTestList;
    private Map<String, String> cultures;
    private String[] unitList;

    /**
     * Feature flags are Boolean objects so that null can stand for a value that was never set.
     * upgrade treats null as missing and copies the default, and many of the setters below turn
     * null into false before storing.
     */
    private Boolean vciIntegrated;
    private Boolean supportImmoBox;
    private Boolean supportKC501;
    private Boolean supportBPIC;
    private Boolean supportShowPrivacyPolicy;
    private String customSerialPort;
    private Boolean supportOpenPower;
    /**
     * Starts true, so a fresh profile reports true before any setter runs. Setting true again on a
     * fresh object leaves changed false.
     */
    private Boolean supportSubscriptionService = true;
    private Boolean supportRebootBlueTooth;
    private Boolean noSupportNewReport;

    private Boolean supportBackKey;
    private Boolean supportPDFFile;

    private String emailSendUri;

    private String vciCheckingVerUri;
    private Boolean downloadVciModel;
    private Boolean supportNewStream;
    private Boolean supportNativeStream;
    private String character;
    private Boolean ignoreDownloadVci;
    private Boolean supportArm64;
    private Boolean a30SeriesApp;
    private Boolean supportTopology;
    private Boolean rwXml;
    private Boolean supportResetAuth;
    private Boolean supportUMengSDK;
    private Boolean supportNewReport;
    private Boolean supportTpms;
    private Boolean supportAdas;
    private Boolean supportRebootVic;

    private Boolean supportEndoscope;

    private Boolean bleVCI;

    private Boolean supportOBDPreview;

    private String dtcOnlineServiceUri;

    private String cloudResRequestUri;

    private String cloudAppUpgradeUri;

    private String maintainDocType;

    /**
     * setMaintainDocType does not check its argument against these constants; any string,
     * including null, is stored.
     */
    public static final String MAINTAIN_DOC_DAIDA = "DAIDA";
    public static final String MAINTAIN_DOC_DRARONEX = "DRARONEX";

    private Integer tryoutTimes;

    /**
     * These three fields are static and marked for fastjson to skip in both directions. They are
     * shared by every instance, and upgrade never touches them.
     */
    @JSONField(serialize = false, deserialize = false)
    private static String vinDatabaseUri;
    @JSONField(serialize = false, deserialize = false)
    private static String ecuDataUri;
    @JSONField(serialize = false, deserialize = false)
    private static Boolean diagnosisEcuFlash;

    private Integer prodMacro;

    /**
     * The flag the setters raise. It is excluded from JSON in both directions, so its value is
     * never taken from or written to the JSON text.
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean changed;

    public Boolean getSupportSubscriptionService() {
        return supportSubscriptionService;
    }

    public void setSupportSubscriptionService(Boolean supportSubscriptionService) {
        // Once changed is set, the comparison is skipped. This keeps the flag sticky: a later call
        // that restores the original value does not clear it. Example: stored true and argument
        // null give true.equals(null), which is false, so changed becomes true.
        if(!changed) {
            if(this.supportSubscriptionService != null) {
                changed = !this.supportSubscriptionService.equals(supportSubscriptionService);
            }
            else {
                // With nothing stored, only a non-null argument counts as a change. Setting null
                // over null leaves changed false.
                changed = supportSubscriptionService != null;
            }
        }
        this.supportSubscriptionService = supportSubscriptionService;
    }

    public Boolean getSupportOpenPower() {
        return supportOpenPower;
    }

    /**
     * Unlike the coercing setters further down, null is stored as given. Over a stored false,
     * passing null marks changed and leaves the field null, which upgrade later replaces with the
     * default's value.
     */
    public void setSupportOpenPower(Boolean supportOpenPower) {
        if(!changed) {
            if(this.supportOpenPower != null) {
                changed = !this.supportOpenPower.equals(supportOpenPower);
            }
            else {
                changed = supportOpenPower != null;
            }
        }
        this.supportOpenPower = supportOpenPower;
    }

    public Boolean getSupportBackKey() {
        return supportBackKey;
    }

    /**
     * Stored true and argument true give equals true, so changed stays false. Stored true and
     * argument false raise it.
     */
    public void setSupportBackKey(Boolean supportBackKey) {
        if (!changed) {
            if (this.supportBackKey != null) {
                changed = !this.supportBackKey.equals(supportBackKey);
            } else {
                changed = supportBackKey != null;
            }
        }
        this.supportBackKey = supportBackKey;
    }

    public Boolean getSupportTpms() {
        return supportTpms;
    }

    /**
     * The same compare-then-store pattern: null over null counts as no change, while any non-null
     * value over null counts as one.
     */
    public void setSupportTpms(Boolean supportTpms) {
        if (!changed) {
            if (this.supportTpms != null) {
                changed = !this.supportTpms.equals(supportTpms);
            } else {
                changed = supportTpms != null;
            }
        }
        this.supportTpms = supportTpms;
    }

    public Boolean getSupportNewReport() {
        return supportNewReport;
    }

    /**
     * Null is stored without conversion to false. This differs from setNoSupportNewReport, which
     * coerces null.
     */
    public void setSupportNewReport(Boolean supportNewReport) {
        if (!changed) {
            if (this.supportNewReport != null) {
                changed = !this.supportNewReport.equals(supportNewReport);
            } else {
                changed = supportNewReport != null;
            }
        }
        this.supportNewReport = supportNewReport;
    }

    public Boolean getSupportUMengSDK() {
        return supportUMengSDK;
    }

    public void setSupportUMengSDK(Boolean supportUMengSDK) {
        if (!changed) {
            if (this.supportUMengSDK != null) {
                changed = !this.supportUMengSDK.equals(supportUMengSDK);
            } else {
                changed = supportUMengSDK != null;
            }
        }
        this.supportUMengSDK = supportUMengSDK;
    }

    public Boolean getSupportResetAuth() {
        return supportResetAuth;
    }

    /**
     * The comparison only runs while changed is still false. After any earlier setter has raised
     * the flag, this call just stores the value.
     */
    public void setSupportResetAuth(Boolean supportResetAuth) {
        if (!changed) {
            if (this.supportResetAuth != null) {
                changed = !this.supportResetAuth.equals(supportResetAuth);
            } else {
                changed = supportResetAuth != null;
            }
        }
        this.supportResetAuth = supportResetAuth;
    }

    public Boolean getRwXml() {
        return rwXml;
    }

    /**
     * Follows the shared pattern, so getRwXml can return null until a value arrives here or
     * through upgrade.
     */
    public void setRwXml(Boolean rwXml) {
        if (!changed) {
            if (this.rwXml != null) {
                changed = !this.rwXml.equals(rwXml);
            } else {
                changed = rwXml != null;
            }
        }
        this.rwXml = rwXml;
    }

    public Boolean getSupportTopology() {
        return supportTopology;
    }

    public void setSupportTopology(Boolean supportTopology) {
        if (!changed) {
            if (this.supportTopology != null) {
                changed = !this.supportTopology.equals(supportTopology);
            } else {
                changed = supportTopology != null;
            }
        }
        this.supportTopology = supportTopology;
    }

    public Boolean getSupportBPIC() {
        return supportBPIC;
    }

    /**
     * Stored false and argument null mark changed, because false.equals(null) is false. The field
     * is then left null.
     */
    public void setSupportBPIC(Boolean supportBPIC) {
        if(!changed) {
            if(this.supportBPIC != null) {
                changed = !this.supportBPIC.equals(supportBPIC);
            }
            else {
                changed = supportBPIC != null;
            }
        }
        this.supportBPIC = supportBPIC;
    }

    public Boolean getSupportShowPrivacyPolicy() {
        return supportShowPrivacyPolicy;
    }

    public void setSupportShowPrivacyPolicy(Boolean supportShowPrivacyPolicy) {
        if(!changed) {
            if(this.supportShowPrivacyPolicy != null) {
                changed = !this.supportShowPrivacyPolicy.equals(supportShowPrivacyPolicy);
            }
            else {
                changed = supportShowPrivacyPolicy != null;
            }
        }
        this.supportShowPrivacyPolicy = supportShowPrivacyPolicy;
    }

    public String getCustomSerialPort() {
        return customSerialPort;
    }

    /**
     * String.equals is case-sensitive. Example: stored "a" and argument "A" count as a change.
     */
    public void setCustomSerialPort(String customSerialPort) {
        if(!changed) {
            if(this.customSerialPort != null) {
                changed = !this.customSerialPort.equals(customSerialPort);
            }
            else {
                changed = customSerialPort != null;
            }
        }
        this.customSerialPort = customSerialPort;
    }

    public Boolean getSupportRebootBlueTooth() {
        return supportRebootBlueTooth;
    }

    public void setSupportRebootBlueTooth(Boolean supportRebootBlueTooth) {
        // Null is turned into false before the comparison. Null passed over a stored false
        // therefore counts as no change. Null passed over a stored null marks changed, because the
        // coerced false is not null.
        if(supportRebootBlueTooth == null) {
            supportRebootBlueTooth = false;
        }
        if(!changed) {
            if(this.supportRebootBlueTooth != null) {
                changed = !this.supportRebootBlueTooth.equals(supportRebootBlueTooth);
            }
            else {
                changed = supportRebootBlueTooth != null;
            }
        }
        this.supportRebootBlueTooth = supportRebootBlueTooth;
    }

    public Boolean getA30SeriesApp() {
        return a30SeriesApp;
    }

    public void setA30SeriesApp(Boolean a30SeriesApp) {
        // With null coerced to false, the getter returns null only if this setter has never run
        // and upgrade has not filled the field.
        if(a30SeriesApp == null) {
            a30SeriesApp = false;
        }
        if(!changed) {
            if(this.a30SeriesApp != null) {
                changed = !this.a30SeriesApp.equals(a30SeriesApp);
            }
            else {
                changed = a30SeriesApp != null;
            }
        }
        this.a30SeriesApp = a30SeriesApp;
    }

    public Boolean getSupportArm64() {
        return supportArm64;
    }

    /**
     * No null coercion here, so passing null is stored as null and counts as a change over any
     * stored flag.
     */
    public void setSupportArm64(Boolean supportArm64) {
        if (!changed) {
            if (this.supportArm64 != null) {
                changed = !this.supportArm64.equals(supportArm64);
            } else {
                changed = supportArm64 != null;
            }
        }
        this.supportArm64 = supportArm64;
    }

    public Boolean getIgnoreDownloadVci() {
        return ignoreDownloadVci;
    }

    public void setIgnoreDownloadVci(Boolean ignoreDownloadVci) {
        if (!changed) {
            if (this.ignoreDownloadVci != null) {
                changed = !this.ignoreDownloadVci.equals(ignoreDownloadVci);
            } else {
                changed = ignoreDownloadVci != null;
            }
        }
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    /**
     * Returns the raw static value, which stays null until one of the two setters runs.
     * isDiagnosisEcuFlash maps that null to false.
     */
    public static Boolean getDiagnosisEcuFlash() {
        return diagnosisEcuFlash;
    }

    /**
     * Java chooses this overload when the argument is a Boolean object or a null literal. It
     * always overwrites and can put null back. The primitive overload below writes only while the
     * value is still null.
     */
    public static void setDiagnosisEcuFlash(Boolean diagnosisEcuFlash) {
        ModelProfile.diagnosisEcuFlash = diagnosisEcuFlash;
    }

    public Boolean getSupportRebootVic() {
        return supportRebootVic;
    }

    public void setSupportRebootVic(Boolean supportRebootVic) {
        // Example: stored true and argument null become false, which is not equal to true, so
        // changed is raised and false is stored.
        if (supportRebootVic == null) {
            supportRebootVic = false;
        }
        if (!changed) {
            if (this.supportRebootVic != null) {
                changed = !this.supportRebootVic.equals(supportRebootVic);
            } else {
                changed = supportRebootVic != null;
            }
        }
        this.supportRebootVic = supportRebootVic;
    }

    public Boolean getSupportAdas() {
        return supportAdas;
    }

    public void setSupportAdas(Boolean supportAdas) {
        // Same null-to-false coercion. After this setter runs, getSupportAdas returns a non-null
        // value.
        if (supportAdas == null) {
            supportAdas = false;
        }
        if (!changed) {
            if (this.supportAdas != null) {
                changed = !this.supportAdas.equals(supportAdas);
            } else {
                changed = supportAdas != null;
            }
        }
        this.supportAdas = supportAdas;
    }

    public Boolean getSupportNewStream() {
        return supportNewStream;
    }

    public void setSupportNewStream(Boolean supportNewStream) {
        // Coercion makes the comparison run on a non-null value. Passing null over a stored false
        // is therefore no change.
        if (supportNewStream == null) {
            supportNewStream = false;
        }
        if (!changed) {
            if (this.supportNewStream != null) {
                changed = !this.supportNewStream.equals(supportNewStream);
            } else {
                changed = supportNewStream != null;
            }
        }
        this.supportNewStream = supportNewStream;
    }

    public Boolean getSupportNativeStream() {
        return supportNativeStream;
    }

    public void setSupportNativeStream(Boolean supportNativeStream) {
        // Null is coerced to false before comparing, like setSupportNewStream.
        if (supportNativeStream == null) {
            supportNativeStream = false;
        }
        if (!changed) {
            if (this.supportNativeStream != null) {
                changed = !this.supportNativeStream.equals(supportNativeStream);
            } else {
                changed = supportNativeStream != null;
            }
        }
        this.supportNativeStream = supportNativeStream;
    }

    public String getIdmUrlHead() {
        return idmUrlHead;
    }

    /**
     * The string comparison is exact. A value that differs only in a trailing slash counts as a
     * change.
     */
    public void setIdmUrlHead(String idmUrlHead) {
        if(!changed) {
            if(this.idmUrlHead != null) {
                changed = !this.idmUrlHead.equals(idmUrlHead);
            }
            else {
                changed = idmUrlHead != null;
            }
        }
        this.idmUrlHead = idmUrlHead;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        if (!changed) {
            if (this.character != null) {
                changed = !this.character.equals(character);
            } else {
                changed = character != null;
            }
        }
        this.character = character;
    }

    public String getVciCheckingVerUri() {
        return vciCheckingVerUri;
    }

    public void setVciCheckingVerUri(String vciCheckingVerUri) {
        if(!changed) {
            if(this.vciCheckingVerUri != null) {
                changed = !this.vciCheckingVerUri.equals(vciCheckingVerUri);
            }
            else {
                changed = vciCheckingVerUri != null;
            }
        }
        this.vciCheckingVerUri = vciCheckingVerUri;
    }

    public Boolean getDownloadVciModel() {
        return downloadVciModel;
    }

    public void setDownloadVciModel(Boolean downloadVciModel) {
        // Null becomes false here. upgrade still copies the default's downloadVciModel whenever
        // the stored one is null or differs.
        if (downloadVciModel == null) {
            downloadVciModel = false;
        }
        if (!changed) {
            if (this.downloadVciModel != null) {
                changed = !this.downloadVciModel.equals(downloadVciModel);
            } else {
                changed = downloadVciModel != null;
            }
        }
        this.downloadVciModel = downloadVciModel;
    }

    /**
     * Reports whether any setter has seen a differing value since the last setChanged(false).
     * Direct field writes in upgrade are not reflected here.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * The only way to clear the flag; setters can only raise it. To treat a freshly filled profile
     * as unchanged, this has to be called with false after filling.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Leaves every field at its declared starting value, so a new profile has
     * supportSubscriptionService true and all other settings null.
     */
    public ModelProfile() {
    }

    /**
     * Returns the stored array itself. Edits made through it do not raise changed.
     */
    public String[] getSelfTestList() {
        return selfTestList;
    }

    /**
     * Arrays are compared by identity. Passing another array instance with the same elements still
     * marks changed, while passing the same instance back does not.
     */
    public void setSelfTestList(String[] selfTestList) {
        if(!changed) {
            if(this.selfTestList != null) {
                changed = (this.selfTestList != selfTestList);
            }
            else {
                changed = (selfTestList != null);
            }
        }
        this.selfTestList = selfTestList;
    }

    /**
     * Maps a never-set value to false.
     */
    public static boolean isDiagnosisEcuFlash() {
        return diagnosisEcuFlash == null ? false : diagnosisEcuFlash;
    }

    /**
     * First write wins. Example: setDiagnosisEcuFlash(true) followed by
     * setDiagnosisEcuFlash(false) leaves true. After that, only the Boolean overload can change
     * the value.
     */
    public static void setDiagnosisEcuFlash(boolean diagnosisEcuFlash) {
        if(ModelProfile.diagnosisEcuFlash == null) {
            ModelProfile.diagnosisEcuFlash = new Boolean(diagnosisEcuFlash);
        }
    }

    /**
     * Returns the stored map itself, not a copy. Changing its entries does not raise changed.
     */
    public Map<String, String> getCultures() {
        return cultures;
    }

    /**
     * The map is compared by reference, like the arrays. A new map with the same entries counts as
     * a change.
     */
    public void setCultures(Map<String, String> cultures) {
        if(!changed) {
            if(this.cultures != null) {
                changed = (this.cultures != cultures);
            }
            else {
                changed = (cultures != null);
            }
        }
        this.cultures = cultures;
    }

    public String[] getUnitList() {
        return unitList;
    }

    /**
     * Identity comparison again. Only a null-to-null call or a call with the same instance counts
     * as unchanged.
     */
    public void setUnitList(String[] unitList) {
        if(!changed) {
            if(this.unitList != null) {
                changed = (this.unitList != unitList);
            }
            else {
                changed = (unitList != null);
            }
        }
        this.unitList = unitList;
    }

    public String getCloudPadServiceUri() {
        return cloudPadServiceUri;
    }

    public void setCloudPadServiceUri(String cloudPadServiceUri) {
        if(!changed) {
            if(this.cloudPadServiceUri != null) {
                changed = !this.cloudPadServiceUri.equals(cloudPadServiceUri);
            }
            else {
                changed = cloudPadServiceUri != null;
            }
        }
        this.cloudPadServiceUri = cloudPadServiceUri;
    }

    public String getCloudUpgradeServiceUri() {
        return cloudUpgradeServiceUri;
    }

    public void setCloudUpgradeServiceUri(String cloudUpgradeServiceUri) {
        if(!changed) {
            if(this.cloudUpgradeServiceUri != null) {
                changed = !this.cloudUpgradeServiceUri.equals(cloudUpgradeServiceUri);
            }
            else {
                changed = cloudUpgradeServiceUri != null;
            }
        }
        this.cloudUpgradeServiceUri = cloudUpgradeServiceUri;
    }

    public String[] getTtys() {
        return ttys;
    }

    /**
     * Replacing the array with a new instance always marks changed, even when the port names are
     * identical.
     */
    public void setTtys(String[] ttys) {
        if(!changed) {
            if(this.ttys != null) {
                changed = (this.ttys != ttys);
            }
            else {
                changed = (ttys != null);
            }
        }
        this.ttys = ttys;
    }

    public Boolean getSupportImmoBox() {
        return supportImmoBox;
    }

    public void setSupportImmoBox(Boolean supportImmoBox) {
        // Null is coerced first, so booleanValue can unbox the argument without a null check.
        if(supportImmoBox == null) {
            supportImmoBox = false;
        }
        if(!changed) {
            if(this.supportImmoBox != null) {
                changed = (this.supportImmoBox.booleanValue() != supportImmoBox.booleanValue());
            }
            else {
                changed = supportImmoBox != null;
            }
        }
        this.supportImmoBox = supportImmoBox;
    }

    public Boolean getVciIntegrated() {
        return vciIntegrated;
    }

    /**
     * Null becomes false. upgrade fills vciIntegrated only when it is null, so a stored false here
     * survives later upgrades even if the default is true.
     */
    public void setVciIntegrated(Boolean vciIntegrated) {
        if(vciIntegrated == null) {
            vciIntegrated = false;
        }
        if(!changed) {
            if(this.vciIntegrated != null) {
                changed = (this.vciIntegrated.booleanValue() != vciIntegrated.booleanValue());
            }
            else {
                changed = vciIntegrated != null;
            }
        }
        this.vciIntegrated = vciIntegrated;
    }

    public String getCloudOSSServiceUri() {
        return cloudOSSServiceUri;
    }

    public void setCloudOSSServiceUri(String cloudOSSServiceUri) {
        if(!changed) {
            if(this.cloudOSSServiceUri != null) {
                changed = !this.cloudOSSServiceUri.equals(cloudOSSServiceUri);
            }
            else {
                changed = cloudOSSServiceUri != null;
            }
        }
        this.cloudOSSServiceUri = cloudOSSServiceUri;
    }

    public String getCloudLogServiceUri() {
        return cloudLogServiceUri;
    }

    public void setCloudLogServiceUri(String cloudLogServiceUri) {
        if(!changed) {
            if(this.cloudLogServiceUri != null) {
                changed = !this.cloudLogServiceUri.equals(cloudLogServiceUri);
            }
            else {
                changed = cloudLogServiceUri != null;
            }
        }
        this.cloudLogServiceUri = cloudLogServiceUri;
    }

    public Boolean getSupportKC501() {
        return supportKC501;
    }

    /**
     * The same coercing pattern. After coercion, the argument's booleanValue is always available
     * for the comparison.
     */
    public void setSupportKC501(Boolean supportKC501) {
        if(supportKC501 == null) {
            supportKC501 = false;
        }
        if(!changed) {
            if(this.supportKC501 != null) {
                changed = (this.supportKC501.booleanValue() != supportKC501.booleanValue());
            }
            else {
                changed = supportKC501 != null;
            }
        }
        this.supportKC501 = supportKC501;
    }

    public String getStaticResourceBaseUri() {
        return staticResourceBaseUri;
    }

    public void setStaticResourceBaseUri(String staticResourceBaseUri) {
        if(!changed) {
            if(this.staticResourceBaseUri != null) {
                changed = !this.staticResourceBaseUri.equals(staticResourceBaseUri);
            }
            else {
                changed = staticResourceBaseUri != null;
            }
        }
        this.staticResourceBaseUri = staticResourceBaseUri;
    }

    public String getCloudOSSUploadBaseUri() {
        return cloudOSSUploadBaseUri;
    }

    public void setCloudOSSUploadBaseUri(String cloudOSSUploadBaseUri) {
        if(!changed) {
            if(this.cloudOSSUploadBaseUri != null) {
                changed = !this.cloudOSSUploadBaseUri.equals(cloudOSSUploadBaseUri);
            }
            else {
                changed = cloudOSSUploadBaseUri != null;
            }
        }
        this.cloudOSSUploadBaseUri = cloudOSSUploadBaseUri;
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(String mailHost) {
        if(!changed) {
            if(this.mailHost != null) {
                changed = !this.mailHost.equals(mailHost);
            }
            else {
                changed = mailHost != null;
            }
        }
        this.mailHost = mailHost;
    }

    public Integer getMailPort() {
        return mailPort;
    }

    /**
     * Integer.equals compares numeric values. Example: stored 465 and argument 465 are no change,
     * while stored 465 and argument 25 raise changed.
     */
    public void setMailPort(Integer mailPort) {
        if(!changed) {
            if(this.mailPort != null) {
                changed = !this.mailPort.equals(mailPort);
            }
            else {
                changed = (mailPort != null);
            }
        }
        this.mailPort = mailPort;
    }

    public String getMailAccount() {
        return mailAccount;
    }

    public void setMailAccount(String mailAccount) {
        if(!changed) {
            if(this.mailAccount != null) {
                changed = !this.mailAccount.equals(mailAccount);
            }
            else {
                changed = mailAccount != null;
            }
        }
        this.mailAccount = mailAccount;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    /**
     * No annotation excludes this field, so toString's JSON carries it like any other string.
     */
    public void setMailPassword(String mailPassword) {
        if(!changed) {
            if (this.mailPassword != null) {
                changed = !this.mailPassword.equals(mailPassword);
            } else {
                changed = mailPassword != null;
            }
        }
        this.mailPassword = mailPassword;
    }

    public String getCloudEcuDataBaseUri() {
        return cloudEcuDataBaseUri;
    }

    public void setCloudEcuDataBaseUri(String cloudEcuDataBaseUri) {
        if(!changed) {
            if(this.cloudEcuDataBaseUri != null) {
                changed = !this.cloudEcuDataBaseUri.equals(cloudEcuDataBaseUri);
            }
            else {
                changed = cloudEcuDataBaseUri != null;
            }
        }
        this.cloudEcuDataBaseUri = cloudEcuDataBaseUri;
    }

    public String getMaintainDocType() {
        return maintainDocType;
    }

    /**
     * Stores the type name given. The two constants above are not enforced.
     */
    public void setMaintainDocType(String maintainDocType) {
        if(!changed) {
            if(this.maintainDocType != null) {
                changed = !this.maintainDocType.equals(maintainDocType);
            }
            else {
                changed = maintainDocType != null;
            }
        }
        this.maintainDocType = maintainDocType;
    }

    public Integer getTryoutTimes() {
        return tryoutTimes;
    }

    public void setTryoutTimes(Integer tryoutTimes) {
        if(!changed) {
            if(this.tryoutTimes != null) {
                changed = (this.tryoutTimes != tryoutTimes);
            }
            else {
                changed = (tryoutTimes != null);
            }
        }
        this.tryoutTimes = tryoutTimes;
    }

    public String getCloudCheckUIUri() {
        return cloudCheckUIUri;
    }

    public void setCloudCheckUIUri(String cloudCheckUIUri) {
        if(!changed) {
            if(this.cloudCheckUIUri != null) {
                changed = !this.cloudCheckUIUri.equals(cloudCheckUIUri);
            }
            else {
                changed = cloudCheckUIUri != null;
            }
        }
        this.cloudCheckUIUri = cloudCheckUIUri;
    }

    /**
     * Static state shared by every instance. It is excluded from JSON and is not touched by
     * upgrade.
     */
    public static String getVinDatabaseUri() {
        return vinDatabaseUri;
    }

    public static void setVinDatabaseUri(String vinDatabaseUri) {
        ModelProfile.vinDatabaseUri = vinDatabaseUri;
    }

    public static String getEcuDataUri() {
        return ecuDataUri;
    }

    /**
     * Overwrites the shared value for all instances, with no change tracking.
     */
    public static void setEcuDataUri(String ecuDataUri) {
        ModelProfile.ecuDataUri = ecuDataUri;
    }

    public String getCloudAppUpgradeUri() {
        return cloudAppUpgradeUri;
    }

    public void setCloudAppUpgradeUri(String cloudAppUpgradeUri) {
        if(!changed) {
            if(this.cloudAppUpgradeUri != null) {
                changed = !this.cloudAppUpgradeUri.equals(cloudAppUpgradeUri);
            }
            else {
                changed = cloudAppUpgradeUri != null;
            }
        }
        this.cloudAppUpgradeUri = cloudAppUpgradeUri;
    }

    public String getCloudResRequestUri() {
        return cloudResRequestUri;
    }

    public void setCloudResRequestUri(String cloudResRequestUri) {
        if(!changed) {
            if(this.cloudResRequestUri != null) {
                changed = !this.cloudResRequestUri.equals(cloudResRequestUri);
            }
            else {
                changed = cloudResRequestUri != null;
            }
        }
        this.cloudResRequestUri = cloudResRequestUri;
    }

    public Boolean getSupportOBDPreview() {
        return supportOBDPreview;
    }

    /**
     * Null is coerced to false, and the comparison then unboxes both sides.
     */
    public void setSupportOBDPreview(Boolean supportOBDPreview) {
        if(supportOBDPreview == null) {
            supportOBDPreview = false;
        }
        if(!changed) {
            if(this.supportOBDPreview != null) {
                changed = (this.supportOBDPreview.booleanValue() != supportOBDPreview.booleanValue());
            }
            else {
                changed = supportOBDPreview != null;
            }
        }
        this.supportOBDPreview = supportOBDPreview;
    }

    public String getDtcOnlineServiceUri() {
        return dtcOnlineServiceUri;
    }

    public void setDtcOnlineServiceUri(String dtcOnlineServiceUri) {
        if(!changed) {
            if(this.dtcOnlineServiceUri != null) {
                changed = !this.dtcOnlineServiceUri.equals(dtcOnlineServiceUri);
            }
            else {
                changed = dtcOnlineServiceUri != null;
            }
        }
        this.dtcOnlineServiceUri = dtcOnlineServiceUri;
    }

    public Boolean getSupportEndoscope() {
        return supportEndoscope;
    }

    /**
     * After coercion, null over a stored false is no change. Null over a stored null marks
     * changed.
     */
    public void setSupportEndoscope(Boolean supportEndoscope) {
        if(supportEndoscope == null) {
            supportEndoscope = false;
        }
        if(!changed) {
            if(this.supportEndoscope != null) {
                changed = (this.supportEndoscope.booleanValue() != supportEndoscope.booleanValue());
            }
            else {
                changed = supportEndoscope != null;
            }
        }
        this.supportEndoscope = supportEndoscope;
    }

    public Boolean getBleVCI() {
        return bleVCI;
    }

    /**
     * Same coercing pattern as the other device flags. The field is never left null by this
     * setter.
     */
    public void setBleVCI(Boolean bleVCI) {
        if(bleVCI == null) {
            bleVCI = false;
        }
        if(!changed) {
            if(this.bleVCI != null) {
                changed = (this.bleVCI.booleanValue() != bleVCI.booleanValue());
            }
            else {
                changed = bleVCI != null;
            }
        }
        this.bleVCI = bleVCI;
    }

    public Integer getProdMacro() {
        return prodMacro;
    }

    /**
     * Compared with Integer.equals. Example: stored 1 and argument 2 raise changed.
     */
    public void setProdMacro(Integer prodMacro) {
        if(!changed) {
            if(this.prodMacro != null) {
                changed = !this.prodMacro.equals(prodMacro);
            }
            else {
                changed = prodMacro != null;
            }
        }
        this.prodMacro = prodMacro;
    }

    /**
     * Serializes through fastjson, so this string can be given to fromJSON to rebuild the profile.
     * Fields marked serialize = false stay out.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Returns null in three cases: null input, empty input, or any exception while parsing, in
     * which case the stack trace is printed. Callers must check for null rather than catch an
     * exception.
     */
    public static ModelProfile fromJSON(String strJSON) {
        try {
            if(TextUtils.isEmpty(strJSON)) {
                return null;
            }
            return JSON.parseObject(strJSON, ModelProfile.class);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getEmailSendUri() {
        return emailSendUri;
    }

    /**
     * Follows the shared string pattern. Null over a stored address raises changed, because
     * equals(null) is false.
     */
    public void setEmailSendUri(String emailSendUri) {
        if(!changed) {
            if(this.emailSendUri != null) {
                changed = !this.emailSendUri.equals(emailSendUri);
            }
            else {
                changed = emailSendUri != null;
            }
        }
        this.emailSendUri = emailSendUri;
    }

    public Boolean getNoSupportNewReport() {
        return noSupportNewReport;
    }

    public void setNoSupportNewReport(Boolean noSupportNewReport) {
        // Null is coerced to false. Over a stored true, passing null therefore counts as a change.
        if(noSupportNewReport == null) {
            noSupportNewReport = false;
        }
        if(!changed) {
            if(this.noSupportNewReport != null) {
                changed = (this.noSupportNewReport.booleanValue() != noSupportNewReport.booleanValue());
            }
            else {
                changed = noSupportNewReport != null;
            }
        }
        this.noSupportNewReport = noSupportNewReport;
    }

    public Boolean getSupportPDFFile() {
        return supportPDFFile;
    }

    public void setSupportPDFFile(Boolean supportPDFFile) {
        // Coercion means the getter returns false, not null, after any call here.
        if(supportPDFFile == null) {
            supportPDFFile = false;
        }
        if(!changed) {
            if(this.supportPDFFile != null) {
                changed = (this.supportPDFFile.booleanValue() != supportPDFFile.booleanValue());
            }
            else {
                changed = supportPDFFile != null;
            }
        }
        this.supportPDFFile = supportPDFFile;
    }

    // Fills the stored profile from the defaults where values are missing or differ; returns whether anything was replaced.
    public static boolean upgrade(ModelProfile deProfile, ModelProfile loadProfile) {
        // A local result, separate from the instance field changed. upgrade writes fields
        // directly, bypassing the setters, so loadProfile.changed is not raised; the caller learns
        // about replacements only from the return value.
        boolean changed = false;
        // If either profile is null, the method returns false without touching anything.
        if(deProfile == null || loadProfile == null) {
            return changed;
        }
        // vciIntegrated, selfTestList, cultures, unitList and ttys are copied only when missing,
        // so a stored value that differs from the default is kept. Every other field below is
        // replaced whenever it differs.
        if(loadProfile.vciIntegrated == null) {
            loadProfile.vciIntegrated = deProfile.vciIntegrated;
            changed = true;
        }
        if(loadProfile.selfTestList == null) {
            // The default's array itself is assigned, so afterwards both profiles hold the same
            // instance.
            loadProfile.selfTestList = deProfile.selfTestList;
            changed = true;
        }
        if(loadProfile.cultures == null) {
            loadProfile.cultures = deProfile.cultures;
            changed = true;
        }
        if(loadProfile.unitList == null) {
            loadProfile.unitList = deProfile.unitList;
            changed = true;
        }

        // Example: stored "a" and default "b" make "a".equals("b") false, so "b" is copied and
        // changed becomes true. Stored "a" with a null default is also replaced, leaving the field
        // null.
        if(loadProfile.cloudPadServiceUri == null || !loadProfile.cloudPadServiceUri.equals(deProfile.cloudPadServiceUri)) {
            loadProfile.cloudPadServiceUri = deProfile.cloudPadServiceUri;
            changed = true;
        }
        if(loadProfile.cloudUpgradeServiceUri == null || !loadProfile.cloudUpgradeServiceUri.equals(deProfile.cloudUpgradeServiceUri)) {
            loadProfile.cloudUpgradeServiceUri = deProfile.cloudUpgradeServiceUri;
            changed = true;
        }
        if(loadProfile.cloudOSSServiceUri == null || !loadProfile.cloudOSSServiceUri.equals(deProfile.cloudOSSServiceUri)) {
            loadProfile.cloudOSSServiceUri = deProfile.cloudOSSServiceUri;
            changed = true;
        }
        if(loadProfile.cloudLogServiceUri == null || !loadProfile.cloudLogServiceUri.equals(deProfile.cloudLogServiceUri)) {
            loadProfile.cloudLogServiceUri = deProfile.cloudLogServiceUri;
            changed = true;
        }
        if(loadProfile.cloudOSSUploadBaseUri == null || !loadProfile.cloudOSSUploadBaseUri.equals(deProfile.cloudOSSUploadBaseUri)) {
            loadProfile.cloudOSSUploadBaseUri = deProfile.cloudOSSUploadBaseUri;
            changed = true;
        }

        if(loadProfile.ttys == null) {
            loadProfile.ttys = deProfile.ttys;
            changed = true;
        }

        // When the stored flag is non-null, the default's flag is unboxed. deProfile therefore
        // needs a non-null supportImmoBox here, or a NullPointerException is thrown. The same
        // holds for each later comparison that calls booleanValue or intValue on deProfile.
        if(loadProfile.supportImmoBox == null || loadProfile.supportImmoBox.booleanValue() != deProfile.supportImmoBox.booleanValue()) {
            loadProfile.supportImmoBox = deProfile.supportImmoBox;
            changed = true;
        }

        if(loadProfile.staticResourceBaseUri == null || !loadProfile.staticResourceBaseUri.equals(deProfile.staticResourceBaseUri)) {
            loadProfile.staticResourceBaseUri = deProfile.staticResourceBaseUri;
            changed = true;
        }

        if(loadProfile.supportKC501 == null || loadProfile.supportKC501.booleanValue() != deProfile.supportKC501.booleanValue()) {
            loadProfile.supportKC501 = deProfile.supportKC501;
            changed = true;
        }

        if(loadProfile.mailHost == null || !loadProfile.mailHost.equals(deProfile.mailHost)) {
            loadProfile.mailHost = deProfile.mailHost;
            changed = true;
        }

        // Example: stored 25 and default 465 differ by intValue, so 465 is copied.
        if(loadProfile.mailPort == null || loadProfile.mailPort.intValue() != deProfile.mailPort.intValue()) {
            loadProfile.mailPort = deProfile.mailPort;
            changed = true;
        }

        if(loadProfile.mailAccount == null || !loadProfile.mailAccount.equals(deProfile.mailAccount)) {
            loadProfile.mailAccount = deProfile.mailAccount;
            changed = true;
        }

        if(loadProfile.mailPassword == null || !loadProfile.mailPassword.equals(deProfile.mailPassword)) {
            loadProfile.mailPassword = deProfile.mailPassword;
            changed = true;
        }

        if(loadProfile.cloudEcuDataBaseUri == null || !loadProfile.cloudEcuDataBaseUri.equals(deProfile.cloudEcuDataBaseUri)) {
            loadProfile.cloudEcuDataBaseUri = deProfile.cloudEcuDataBaseUri;
            changed = true;
        }

        // The document type is replaced by the default's value unless it matches exactly. A stored
        // type therefore never outlasts a differing default.
        if(loadProfile.maintainDocType == null || !loadProfile.maintainDocType.equals(deProfile.maintainDocType)) {
            loadProfile.maintainDocType = deProfile.maintainDocType;
            changed = true;
        }

        // Compared by intValue here. Example: stored 3 and default 3 are kept, even when held in
        // different Integer objects.
        if(loadProfile.tryoutTimes == null || loadProfile.tryoutTimes.intValue() != deProfile.tryoutTimes.intValue()) {
            loadProfile.tryoutTimes = deProfile.tryoutTimes;
            changed = true;
        }

        if(loadProfile.cloudCheckUIUri == null || !loadProfile.cloudCheckUIUri.equals(deProfile.cloudCheckUIUri)) {
            loadProfile.cloudCheckUIUri = deProfile.cloudCheckUIUri;
            changed = true;
        }

        if(loadProfile.cloudAppUpgradeUri == null || !loadProfile.cloudAppUpgradeUri.equals(deProfile.cloudAppUpgradeUri)) {
            loadProfile.cloudAppUpgradeUri = deProfile.cloudAppUpgradeUri;
            changed = true;
        }

        if(loadProfile.cloudResRequestUri == null || !loadProfile.cloudResRequestUri.equals(deProfile.cloudResRequestUri)) {
            loadProfile.cloudResRequestUri = deProfile.cloudResRequestUri;
            changed = true;
        }

        if(loadProfile.supportOBDPreview == null || loadProfile.supportOBDPreview.booleanValue() != deProfile.supportOBDPreview.booleanValue()) {
            loadProfile.supportOBDPreview = deProfile.supportOBDPreview;
            changed = true;
        }

        if(loadProfile.dtcOnlineServiceUri == null || !loadProfile.dtcOnlineServiceUri.equals(deProfile.dtcOnlineServiceUri)) {
            loadProfile.dtcOnlineServiceUri = deProfile.dtcOnlineServiceUri;
            changed = true;
        }

        if(loadProfile.supportEndoscope == null || loadProfile.supportEndoscope.booleanValue() != deProfile.supportEndoscope.booleanValue()) {
            loadProfile.supportEndoscope = deProfile.supportEndoscope;
            changed = true;
        }

        if(loadProfile.bleVCI == null || loadProfile.bleVCI.booleanValue() != deProfile.bleVCI.booleanValue()) {
            loadProfile.bleVCI = deProfile.bleVCI;
            changed = true;
        }

        // Stored 2 against default 1 copies 1 and sets the result to true.
        if(loadProfile.prodMacro == null || loadProfile.prodMacro.intValue() != deProfile.prodMacro.intValue()) {
            loadProfile.prodMacro = deProfile.prodMacro;
            changed = true;
        }

        // TextUtils.equals is true when both values are null or both are equal strings. Because
        // the null check comes first, the outcome here matches String.equals.
        if (loadProfile.vciCheckingVerUri == null || !TextUtils.equals(loadProfile.vciCheckingVerUri, deProfile.vciCheckingVerUri)) {
            loadProfile.vciCheckingVerUri = deProfile.vciCheckingVerUri;
            changed = true;
        }

        if (loadProfile.character == null || !TextUtils.equals(loadProfile.character, deProfile.character)) {
            loadProfile.character = deProfile.character;
            changed = true;
        }

        if (loadProfile.idmUrlHead == null || !TextUtils.equals(loadProfile.idmUrlHead, deProfile.idmUrlHead)) {
            loadProfile.idmUrlHead = deProfile.idmUrlHead;
            changed = true;
        }
        if (loadProfile.downloadVciModel == null || loadProfile.downloadVciModel != deProfile.downloadVciModel) {
            loadProfile.downloadVciModel = deProfile.downloadVciModel;
            changed = true;
        }

        // Replacing the stored flag happens in both directions. A stored true with a default false
        // becomes false.
        if (loadProfile.supportNewStream == null || loadProfile.supportNewStream.booleanValue() != deProfile.supportNewStream.booleanValue()) {
            loadProfile.supportNewStream = deProfile.supportNewStream;
            changed = true;
        }

        if (loadProfile.supportAdas == null || loadProfile.supportAdas.booleanValue() != deProfile.supportAdas.booleanValue()) {
            loadProfile.supportAdas = deProfile.supportAdas;
            changed = true;
        }

        if (loadProfile.supportRebootVic == null || loadProfile.supportRebootVic.booleanValue() != deProfile.supportRebootVic.booleanValue()) {
            loadProfile.supportRebootVic = deProfile.supportRebootVic;
            changed = true;
        }

        if (loadProfile.ignoreDownloadVci == null || loadProfile.ignoreDownloadVci.booleanValue() != deProfile.ignoreDownloadVci.booleanValue()) {
            loadProfile.ignoreDownloadVci = deProfile.ignoreDownloadVci;
            changed = true;
        }

        if (loadProfile.supportArm64 == null || loadProfile.supportArm64.booleanValue() != deProfile.supportArm64.booleanValue()) {
            loadProfile.supportArm64 = deProfile.supportArm64;
            changed = true;
        }

        if (loadProfile.a30SeriesApp == null || loadProfile.a30SeriesApp.booleanValue() != deProfile.a30SeriesApp.booleanValue()) {
            loadProfile.a30SeriesApp = deProfile.a30SeriesApp;
            changed = true;
        }

        if (loadProfile.supportRebootBlueTooth == null || loadProfile.supportRebootBlueTooth.booleanValue() != deProfile.supportRebootBlueTooth.booleanValue()) {
            loadProfile.supportRebootBlueTooth = deProfile.supportRebootBlueTooth;
            changed = true;
        }

        // A serial port stored in loadProfile is overwritten by the default's value, including
        // null, whenever the two differ.
        if(loadProfile.customSerialPort == null || !TextUtils.equals(loadProfile.customSerialPort, deProfile.customSerialPort)) {
            loadProfile.customSerialPort = deProfile.customSerialPort;
            changed = true;
        }

        if(loadProfile.supportBPIC == null  || loadProfile.supportBPIC.booleanValue() != deProfile.supportBPIC.booleanValue()) {
            loadProfile.supportBPIC = deProfile.supportBPIC;
            changed = true;
        }

        if(loadProfile.supportShowPrivacyPolicy == null  || loadProfile.supportShowPrivacyPolicy.booleanValue() != deProfile.supportShowPrivacyPolicy.booleanValue()) {
            loadProfile.supportShowPrivacyPolicy = deProfile.supportShowPrivacyPolicy;
            changed = true;
        }

        // Like the other addresses, a stored send address that differs from the default is
        // discarded.
        if(loadProfile.emailSendUri == null || !loadProfile.emailSendUri.equals(deProfile.emailSendUri)) {
            loadProfile.emailSendUri = deProfile.emailSendUri;
            changed = true;
        }

        if (loadProfile.supportTopology == null || loadProfile.supportTopology.booleanValue() != deProfile.supportTopology.booleanValue()) {
            loadProfile.supportTopology = deProfile.supportTopology;
            changed = true;
        }

        if (loadProfile.rwXml == null || loadProfile.rwXml.booleanValue() != deProfile.rwXml.booleanValue()) {
            loadProfile.rwXml = deProfile.rwXml;
            changed = true;
        }

        if (loadProfile.noSupportNewReport == null || loadProfile.noSupportNewReport.booleanValue() != deProfile.noSupportNewReport.booleanValue()) {
            loadProfile.noSupportNewReport = deProfile.noSupportNewReport;
            changed = true;
        }

        if (loadProfile.supportResetAuth == null || loadProfile.supportResetAuth.booleanValue() != deProfile.supportResetAuth.booleanValue()) {
            loadProfile.supportResetAuth = deProfile.supportResetAuth;
            changed = true;
        }

        if(loadProfile.supportPDFFile == null || loadProfile.supportPDFFile.booleanValue() != deProfile.supportPDFFile.booleanValue()) {
            loadProfile.supportPDFFile = deProfile.supportPDFFile;
            changed = true;
        }

        // Copies the default whenever the stored flag is missing or has the opposite value.
        if(loadProfile.supportNativeStream == null || loadProfile.supportNativeStream.booleanValue() != deProfile.supportNativeStream.booleanValue()) {
            loadProfile.supportNativeStream = deProfile.supportNativeStream;
            changed = true;
        }
        if(loadProfile.supportTpms == null || loadProfile.supportTpms.booleanValue() != deProfile.supportTpms.booleanValue()) {
            loadProfile.supportTpms = deProfile.supportTpms;
            changed = true;
        }
        if(loadProfile.supportUMengSDK == null || loadProfile.supportUMengSDK.booleanValue() != deProfile.supportUMengSDK.booleanValue()) {
            loadProfile.supportUMengSDK = deProfile.supportUMengSDK;
            changed = true;
        }

        if(loadProfile.supportNewReport == null || loadProfile.supportNewReport.booleanValue() != deProfile.supportNewReport.booleanValue()) {
            loadProfile.supportNewReport = deProfile.supportNewReport;
            changed = true;
        }

        if(loadProfile.supportBackKey == null || loadProfile.supportBackKey.booleanValue() != deProfile.supportBackKey.booleanValue()) {
            loadProfile.supportBackKey = deProfile.supportBackKey;
            changed = true;
        }

        if(loadProfile.supportOpenPower == null || loadProfile.supportOpenPower.booleanValue() != deProfile.supportOpenPower.booleanValue()) {
            loadProfile.supportOpenPower = deProfile.supportOpenPower;
            changed = true;
        }

        // A stored false with a default of true flips back to true here, as happens for every
        // other flag.
        if(loadProfile.supportSubscriptionService == null || loadProfile.supportSubscriptionService.booleanValue() != deProfile.supportSubscriptionService.booleanValue()) {
            loadProfile.supportSubscriptionService = deProfile.supportSubscriptionService;
            changed = true;
        }

        // True if at least one field was replaced. The replacements are already applied to
        // loadProfile in place, and deProfile's fields are never assigned.
        return changed;
    }
}
