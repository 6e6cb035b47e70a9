/*
 * Carries out a file transfer request and chooses its direction from the fixed header's state
 * field: 0 means upload, any other value means download. Both paths read a short file type and two
 * UTF-8 strings, build the remote location from the model profile, fall back to a default host
 * when that setting is empty, and run the transfer on the executor with this object as notifier.
 * Each notifier callback mirrors the state change to the front end as JSON. On success or failure
 * only, it also answers DAVM through the shared message with selected index 0xFFFA and a one-byte
 * body: 0 for success, 3 for failure.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.CloudAddress;
import com.draronex.dcloud.OSSCloudService;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

public class ZooDownloadProcessor extends ZooProcessorBase implements HttpHelper.HttpDownloadRunnable.IHttpDownloadNotifier
, HttpHelper.HttpUploadRunnable.IHttpUploadNotifier {
    @Override
    public void onHttpDownloadStateChanged(String strUrl, int state, String msg, Exception e) {
        // fileName and msgType 0x01 are set only by the first callback for the current message;
        // later callbacks only refresh text and code.
        if (getCurrentZooMessage().upDownloadState == null) {
            getCurrentZooMessage().upDownloadState = new ZooMessage.UpDownloadState();
            getCurrentZooMessage().upDownloadState.fileName = strUrl;
            getCurrentZooMessage().msgType = 0x01;
        }
        getCurrentZooMessage().upDownloadState.stateText = msg;
        getCurrentZooMessage().upDownloadState.stateCode = state;
        getMessageNotifier().sendMessageToFrontEnd(
                JSON.toJSONString(getCurrentZooMessage()),
                0x11);
        // States other than success and failure reach the front end but send nothing to DAVM.
        switch (state) {
            case HttpHelper.STATE_SUCCESS:
                getCurrentSharedMessage().clear();
                getCurrentSharedMessage().getHeader().getFixedHeader().setType(0x11);
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
                getCurrentSharedMessage().setBody(new byte[]{0});
                getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
                break;
            case HttpHelper.STATE_FAILED:
                getCurrentSharedMessage().clear();
                getCurrentSharedMessage().getHeader().getFixedHeader().setType(0x11);
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
                getCurrentSharedMessage().setBody(new byte[]{3});
                getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
                break;
        }
    }

    /**
     * @param finder
     */
    @Override
    public void doProcess(ByteUtils.Finder finder) {
        // The state is also stored as subType, so the front-end JSON tells which direction was
        // requested.
        int state = getCurrentSharedMessage().getHeader().getFixedHeader().getState();

        getCurrentZooMessage().subType = state;
        if (state == 0x00) {
            doUpload(finder);
        } else {
            doDownload(finder);
        }
    }

    private void doDownload(ByteUtils.Finder finder) {
        // Read so that the finder moves past the two-byte field to the strings that follow.
        int fileType = finder.nextShort();
        String fileName = finder.nextCString("UTF-8");
        String localPath = finder.nextCString("UTF-8");

        String tempHost = getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getStaticResourceBaseUri();
        // The fallback is used when the profile setting is empty; the host must end in "/" because
        // the path is appended directly.
        if (TextUtils.isEmpty(tempHost)) {
            tempHost = CloudAddress.rewrite("http://down.vendor.example/");
        }

        String urlQuery;
        if (fileName.toLowerCase().startsWith("http")) { // 路径完整
            urlQuery = fileName;
        } else {
            urlQuery = tempHost + "OnlinePrgData/" + fileName + ".xml";
        }

        HttpHelper.HttpDownloadRunnable helper = new HttpHelper.HttpDownloadRunnable();
        helper.setLocalUri(localPath);
        helper.setRemoteUri(urlQuery);
        helper.setNotifier(this);
        getExecutors().submit(helper);
    }

    private void doUpload(ByteUtils.Finder finder) {
        int fileType = finder.nextShort();
        String fileName = finder.nextCString("UTF-8");
        String localPath = finder.nextCString("UTF-8");

        // Two settings with separate fallbacks: the OSS endpoint passed to the upload call, and
        // the service URI used to construct OSSCloudService.
        String cdnHost = getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSUploadBaseUri();
        if (TextUtils.isEmpty(cdnHost)) {
            cdnHost = CloudAddress.rewrite("http://cdnsrc.storage.example/");
        }

        String tempHost = getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSServiceUri();
        if (TextUtils.isEmpty(tempHost)) {
            tempHost = "http://203.0.113.10:9101/";
        }

        // Same key shape as the download path, so "ABC" is uploaded as "OnlinePrgData/ABC.xml".
        String objectKey = "OnlinePrgData/" + fileName + ".xml";
        UploadRunnable helper = new UploadRunnable();
        helper.setLocalUri(localPath);
        helper.setRemoteUri(tempHost);
        helper.setObjectKey(objectKey);
        helper.setOssEndpoint(cdnHost);
        helper.setNotifier(this);
        getExecutors().submit(helper);
    }

    @Override
    public void onHttpUploadStateChanged(String strLocal, int state, String msg, Exception e) {

        // For uploads the reported file name is the local path, and msgType is 0x02.
        if (getCurrentZooMessage().upDownloadState == null) {
            getCurrentZooMessage().upDownloadState = new ZooMessage.UpDownloadState();
            getCurrentZooMessage().upDownloadState.fileName = strLocal;
            getCurrentZooMessage().msgType = 0x02;
        }

        // Unlike the download callback, the shared message is not cleared or retyped here, and the
        // DAVM reply goes out before the front-end update.
        switch (state) {
            case HttpHelper.STATE_SUCCESS:
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
                getCurrentSharedMessage().setBody(new byte[]{0});
                getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
                break;
            case HttpHelper.STATE_FAILED:
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
                getCurrentSharedMessage().setBody(new byte[]{3});
                getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
                break;
        }

        getCurrentZooMessage().upDownloadState.stateText = msg;
        getCurrentZooMessage().upDownloadState.stateCode = state;
        getMessageNotifier().sendMessageToFrontEnd(
                JSON.toJSONString(getCurrentZooMessage()),
                0x11);
    }

    /**
     * Carries the object key and OSS endpoint needed by the OSS upload, on top of the base
     * runnable's local and remote URIs.
     */
    static class UploadRunnable extends HttpHelper.HttpUploadRunnable {
        private String objectKey;
        private String ossEndpoint;

        public String getObjectKey() {
            return objectKey;
        }

        public void setObjectKey(String objectKey) {
            this.objectKey = objectKey;
        }

        public String getOssEndpoint() {
            return ossEndpoint;
        }

        public void setOssEndpoint(String ossEndpoint) {
            this.ossEndpoint = ossEndpoint;
        }

        @Override
        public void run() {
            // The remote URI set in doUpload is the service address; postSuccess runs only if
            // uploadFile returns without throwing, and any exception goes to postFailed.
            OSSCloudService ossCloudService = new OSSCloudService(getRemoteUri());
            try {
                postStart();
                ossCloudService.uploadFile(objectKey, getLocalUri(), ossEndpoint);
                postSuccess();
            } catch (Exception e) {
                postFailed(e);
            }
        }

    }
}
