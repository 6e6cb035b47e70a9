package com.draronex.appcore.zoo;

/**
 * Chooses the handler of a PT_ZOO frame by the flag byte of its header.
 */
public class ZooProcessorFactory {
    /**
     * Flags 2 and 3 are the emulation requests (ZooEmulateProcessor tells them apart by zooType:
     * 2 runs processFlag2, any other runs processFlag3). The code names no flag for the other
     * handlers; they are numbered here in the order below.
     */
    public static final int FLAG_DOWNLOAD = 1;
    public static final int FLAG_EMULATE = 2;
    public static final int FLAG_EMULATE_ASYNC = 3;
    public static final int FLAG_CALL_SERVICE = 4;
    public static final int FLAG_DOWNLOAD_OSS_FILE = 5;
    public static final int FLAG_BAOJUN_ONLINE = 6;
    public static final int FLAG_DOWN_UPLOAD = 7;
    public static final int FLAG_CALL_SERVICE_BY_APP = 8;

    /**
     * @return a new handler for each call, or null for an unknown flag
     */
    public static ZooProcessorBase buildZooProcessor(int flag) {
        switch (flag) {
            case FLAG_DOWNLOAD:
                return new ZooDownloadProcessor();
            case FLAG_EMULATE:
            case FLAG_EMULATE_ASYNC:
                return new ZooEmulateProcessor();
            case FLAG_CALL_SERVICE:
                return new ZooCallServiceProcessor();
            case FLAG_DOWNLOAD_OSS_FILE:
                return new ZooDownloadOSSFile();
            case FLAG_BAOJUN_ONLINE:
                return new ZooBaojunOnlineProcessor();
            case FLAG_DOWN_UPLOAD:
                return new ZooDownUploadProcessor();
            case FLAG_CALL_SERVICE_BY_APP:
                return new ZooCallServiceByAppProcessor();
            default:
                return null;
        }
    }
}
