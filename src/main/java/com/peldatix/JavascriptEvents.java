/*
 * Defines the string names of events as public compile-time constants. The class has no state and
 * no methods, so its only job is to give every sender and listener one shared spelling for each
 * event. Each field is static final and set from a literal, so Java inlines the value into any
 * class that reads it. A changed value therefore reaches callers only after they are recompiled.
 * Names and values do not follow one pattern: some values keep the EVENT_ prefix and some drop it,
 * so use the constant rather than retyping the string.
 */
package com.peldatix;

/**
 * Nothing creates or changes an instance. Each new constant needs a value distinct from all the
 * others, because two equal strings could not be told apart wherever they are compared.
 */
public class JavascriptEvents {
    /**
     * Values here drop the EVENT_ prefix that the constant name has, so this one is the bare
     * string DOWNLOAD_PROGRESS_RESULT.
     */
    public static final String EVENT_DOWNLOAD_PROGRESS_RESULT = "DOWNLOAD_PROGRESS_RESULT";
    public static final String EVENT_VERSION_CHECK_RESULT = "VERSION_CHECK_RESULT";
    /**
     * Unlike the two lines above, this value keeps the EVENT_ prefix, so the string equals the
     * constant name in full.
     */
    public static final String EVENT_ADAS_ACTIVATE = "EVENT_ADAS_ACTIVATE";
    public static final String EVENT_APP_MESSAGE = "APP_MESSAGE";
    /**
     * As on the next two lines, the string equals the full constant name, prefix included.
     */
    public static final String EVENT_THIRD_ACTIVATE = "EVENT_THIRD_ACTIVATE";  // 第三方软件激活
    public static final String EVENT_ACTIVATECALL_BACK = "EVENT_ACTIVATECALL_BACK";  // javascript调用软件激活回调
    public static final String EVENT_USER_ADVANCED_LOGIN = "EVENT_USER_ADVANCED_LOGIN";  // 用户进阶登录
    public static final String EVENT_DATA_STREAM_PLAYER_STATE = "DATA_STREAM_PLAYER_STATE";
    public static final String EVENT_DATA_STREAM_EXPORTER_STATE = "DATA_STREAM_EXPORTER_STATE";
    public static final String EVENT_DATA_STREAM_RECORDER_STATE = "DATA_STREAM_RECORDER_STATE";
    public static final String EVENT_UPGRADE_LIST_PREPARED = "UPGRADE_LIST_PREPARED";
    /**
     * Differs by one letter from EVENT_UPGRADE_STATES_CHANGE further down, whose value is
     * UPGRADE_STATES_CHANGE. The two are separate events, and a one-letter slip selects the other
     * event instead of failing.
     */
    public static final String EVENT_UPGRADE_STATE_CHANGE = "UPGRADE_STATE_CHANGE";
    public static final String EVENT_WIFI_SCAN_RESULT = "WIFI_SCAN_RESULT";
    /**
     * The value is WIFI_CONNECT_STATE, not WIFI_CONNECTED_STATE as the constant name suggests, so
     * any code comparing against a literal must use the shorter spelling.
     */
    public static final String EVENT_WIFI_CONNECTED_STATE = "WIFI_CONNECT_STATE";
    public static final String EVENT_WIFI_STATE = "WIFI_STATE";
    public static final String EVENT_STORAGE_OPERATION_RESULT = "STORAGE_OPERATION_RESULT";
    public static final String EVENT_USER_DOWNLOAD_STATE = "USER_DOWNLOAD_STATE";
    /**
     * These three values all begin with USER_DOWNLOAD_REPAIR, so a check on how a string starts
     * cannot tell them apart.
     */
    public static final String EVENT_USER_DOWNLOAD_REPAIR_LIST = "USER_DOWNLOAD_REPAIR_LIST";
    public static final String EVENT_USER_DOWNLOAD_REPAIR_CHILDTABLE = "USER_DOWNLOAD_REPAIR_CHILDTABLE";
    public static final String EVENT_USER_DOWNLOAD_REPAIRDOWNLOAD = "USER_DOWNLOAD_REPAIRDOWNLOAD";
    public static final String EVENT_REST_API_RESULT = "REST_API_RESULT";
    public static final String EVENT_SEND_DATA = "SEND_DATA";
    public static final String EVENT_LOAD_DIAGNOSIS_PACKAGE_RESULT = "LOAD_DIAGNOSIS_PACKAGE_RESULT";
    public static final String EVENT_VIN_DETAIL = "VIN_DETAIL";
    public static final String EVENT_LOCAL_PACKAGE_NUM = "LOCAL_PACKAGE_NUM";
    public static final String EVENT_LOCAL_PACKAGE_LIST = "LOCAL_PACKAGE_LIST";
    public static final String EVENT_ECU_DATA_USER_SCORE = "ECU_DATA_USER_SCORE";
    public static final String EVENT_ECU_DATA_LIST_FILE = "ECU_DATA_LIST_FILE";
    public static final String EVENT_ECU_QC_DATA_LIST_FILE = "ECU_QC_DATA_LIST_FILE";
    public static final String EVENT_ECU_DATA_BACKUPS = "ECU_DATA_BACKUPS";
    public static final String EVENT_ECU_DATA_UPDATA_BACKUPS = "ECU_DATA_UPDATA_BACKUPS";
    public static final String EVENT_ECU_DATA_DEL_BACKUPS = "ECU_DATA_DEL_BACKUPS";
    /**
     * VIN_SCAN_BEGIN_STATE is a different string from VIN_SCAN_BEGIN, which is declared further
     * down next to VIN_SCAN_END.
     */
    public static final String EVENT_VIN_SCAN_BEGIN_STATE = "VIN_SCAN_BEGIN_STATE";
    public static final String EVENT_LOCAL_PACKAGE_INFO = "LOCAL_PACKAGE_INFO";
    /**
     * The value carries a NEW_ prefix that the constant name lacks, so the string is
     * NEW_APP_KEY_BACK.
     */
    public static final String EVENT_APP_KEY_BACK = "NEW_APP_KEY_BACK";
    public static final String EVENT_LOCAL_PACKAGE_COPY = "LOCAL_PACKAGE_COPY";
    public static final String EVENT_VIN_DATABASE_STATE = "VIN_DATABASE_STATE";
    public static final String EVENT_ACCOUNT_ACTIVATE_RESULT = "ACCOUNT_ACTIVATE_RESULT";
    public static final String EVENT_UPLOAD_VIN_RESULT = "UPLOAD_VIN_RESULT";
    public static final String EVENT_DIAGNOSTIC_REPORT_GENERATED = "DIAGNOSTIC_REPORT_GENERATED";
    public static final String EVENT_DIAGNOSTIC_DATA = "DIAGNOSTIC_DATA";
    public static final String EVENT_LOCATION_RESULT = "LOCATION_RESULT";
    public static final String EVENT_LOGIN_RESULT = "LOGIN_RESULT";
    public static final String EVENT_PRINT_PDF_RESULT = "PRINT_PDF_RESULT";
    public static final String EVENT_SEND_MAIL_RESULT = "SEND_MAIL_RESULT";
    public static final String EVENT_URL_DOWNLOAD_START = "URL_DOWNLOAD_START";
    public static final String EVENT_PACKAGE_UNINSTALL_RESULT = "PACKAGE_UNINSTALL_RESULT";
    public static final String EVENT_PACKAGE_INSTALL_RESULT = "PACKAGE_INSTALL_RESULT";
    public static final String EVENT_VEHICLE_VOLTAGE = "VEHICLE_VOLTAGE";
    public static final String EVENT_BATCH_INSTALL_STATE = "BATCH_INSTALL_STATE";
    public static final String EVENT_CHECK_SERVICE_UI = "CHECK_SERVICE_UI";
    public static final String EVENT_DEVICE_BATTERY = "DEVICE_BATTERY";
    public static final String EVENT_BLUETOOTH_LIST = "BLUETOOTH_LIST";
    public static final String EVENT_BLUETOOTH_FOR_NAME = "BLUETOOTH_FOR_NAME";
    public static final String EVENT_VCI_FW_UPGRADE = "VCI_FW_UPGRADE";
    public static final String EVENT_BLUETOOTH_STATE = "BLUETOOTH_STATE";
    /**
     * This is the only constant here whose name has no EVENT_ prefix; its value still matches its
     * name exactly.
     */
    public static final String AUTO_PARTS_MATERIAL_CODE_LIST = "AUTO_PARTS_MATERIAL_CODE_LIST";
    public static final String EVENT_CSV_FILE_LIST = "CSV_FILE_LIST";
    /**
     * SELF_TEST_RESULT and EVENT_SELF_TEST_RESULT_NEW, which is declared last, are separate
     * strings and match separately.
     */
    public static final String EVENT_SELF_TEST_RESULT = "SELF_TEST_RESULT";
    public static final String EVENT_SELF_TEST_STATE = "SELF_TEST_STATE";
    public static final String EVENT_RESERVED_TRYOUT_TIMES = "RESERVED_TRYOUT_TIMES";
    public static final String EVENT_MEDIA_RESULT = "MEDIA_RESULT";
    public static final String EVENT_MEDIA_STATE = "MEDIA_STATE";
    public static final String EVENT_CHECK_PROGRESS_APP = "CHECK_PROGRESS_APP";
    public static final String EVENT_PREPARE_LOCAL_UI_PACKAGE_COMPLETED = "PREPARE_LOCAL_UI_PACKAGE_COMPLETED";
    public static final String EVENT_UI_INSTALL_RESULT = "UI_INSTALL_RESULT";
    public static final String EVENT_MAINTAIN_DOC_DETAIL = "MAINTAIN_DOC_DETAIL";
    public static final String EVENT_NEW_APP_PREPARED = "NEW_APP_PREPARED";
    /**
     * Keeps the EVENT_ prefix in its value, unlike the related PRINT_PDF_RESULT above.
     */
    public static final String EVENT_VERSION_PDF_RESULT = "EVENT_VERSION_PDF_RESULT";
    public static final String EVENT_EXT_APP_MISSED = "EXT_APP_MISSED";
    public static final String EVENT_EXPERT_LOGIN_TYPE = "EVENT_EXPERT_LOGIN_TYPE";
    /**
     * FEED_BACK_IMG_LIST_MIDDLE begins with the whole of the next value, FEED_BACK_IMG_LIST, so
     * only an exact comparison separates the two.
     */
    public static final String EVENT_FEED_BACK_IMG_LIST_MIDDLE = "FEED_BACK_IMG_LIST_MIDDLE";
    public static final String EVENT_FEED_BACK_IMG_LIST = "FEED_BACK_IMG_LIST";
    public static final String EVENT_FEED_BACK_COMMIT = "FEED_BACK_COMMIT";
    public static final String EVENT_FLOW_MONITORING = "EVENT_FLOW_MONITORING";
    public static final String EVENT_BPIC_FINISH="EVENT_BPIC_FINISH";
    public static final String EVENT_WECHAT_SHARE_RESULT = "WECHAT_SHARE_RESULT";
    public static final String EVENT_VIN_SCAN_END = "VIN_SCAN_END";
    public static final String EVENT_VIN_SCAN_BEGIN = "VIN_SCAN_BEGIN";
    public static final String EVENT_BARCODE_RESULT = "BARCODE_RESULT";
    public static final String EVENT_GET_AREA_ALLOWINFO="EVENT_GET_AREA_ALLOWINFO";
    public static final String EVENT_BOCSH_VDI_BIND = "EVENT_BOCSH_VDI_BIND";
    public static final String EVENT_IBM_BIND = "EVENT_IBM_BIND";
    public static final String EVENT_VCI_INFO = "VCI_INFO";
    public static final String EVENT_IS_SUPPORTED_FUNCTION_OR_NOT = "IS_SUPPORTED_FUNCTION_OR_NOT";
    public static final String EVENT_LOCAL_TP_MODEL_INFO = "LOCAL_TP_MODEL_INFO";
    public static final String EVENT_DIAGNOSTIC_PATH = "DIAGNOSTIC_PATH";
    public static final String EVENT_NET_SIGNAL = "EVENT_NET_SIGNAL";
    public static final String EVENT_DIAGNOSTIC_REPORT_SET = "DIAGNOSTIC_REPORT_SET";
    public static final String EVENT_DIAGNOSTIC_REPORT_DETAIL = "DIAGNOSTIC_REPORT_DETAIL";
    public static final String EVENT_DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL = "DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL";
    public static final String EVENT_DIAGNOSTIC_REPORT_UPDATE_RESULT = "DIAGNOSTIC_REPORT_UPDATE_RESULT";
    public static final String EVENT_TOPOLOGY_FIG_FAULT_CODE = "EVENT_TOPOLOGY_FIG_FAULT_CODE";
    public static final String EVENT_COMMON_POST = "COMMON_POST";
    /**
     * This is the plural STATES form; its value is distinct from the singular
     * EVENT_UPGRADE_STATE_CHANGE.
     */
    public static final String EVENT_UPGRADE_STATES_CHANGE = "UPGRADE_STATES_CHANGE";
    public static final String EVENT_SOFT_KEYBOARD_SHOW="EVENT_SOFT_KEYBOARD_SHOW";
    public static final String EVENT_X_SETTINGS_CHANGE = "EVENT_X_SETTINGS_CHANGE";
    public static final String EVENT_X_SETTINGS_FINISH = "EVENT_X_SETTINGS_FINISH";
    public static final String EVENT_GET_THIRD_ACTIVATE_STATUS = "EVENT_GET_THIRD_ACTIVATE_STATUS";
    public static final String EVENT_GET_EXTERNAL_STATUS = "EVENT_GET_EXTERNAL_STATUS";
    public static final String EVENT_GET_ADAS_STATUS = "EVENT_GET_ADAS_STATUS";
    public static final String EVENT_CHANNEL_PROTOCOL = "EVENT_CHANNEL_PROTOCOL";
    public static final String EVENT_SELF_TEST_RESULT_NEW = "EVENT_SELF_TEST_RESULT_NEW";


}
