/*
 * Fetches one file from object storage for a request and reports how it ended. doProcess reads
 * three null-terminated UTF-8 strings from the request, registers this object as a listener on the
 * context's ECU data manager and starts a download into the directory of the given store path.
 * Only the END notification is acted on: it unregisters the listener and reports success or
 * failure. postStateChanged sends each outcome twice, as JSON to the front end and as a typed
 * binary reply to DAVM through the shared message; a download that fails to start is reported as
 * failure right away.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.appcore.ecudata.DownloadOSSFileParameter;
import com.draronex.appcore.ecudata.ECUDataManager;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.ecudata.IECUDataManagerEventListener;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ZooDownloadOSSFile extends ZooProcessorBase implements IECUDataManagerEventListener {
    @Override
    protected void doProcess(ByteUtils.Finder finder) {
        // The finder is consumed in order, so the request must carry the file key, then the store
        // path, then the VIN.
        String fileName = finder.nextCString("UTF-8");
        String storeFileName = finder.nextCString("UTF-8");
        String vin = finder.nextCString("UTF-8");
        ECUDataManager ecuDataManager = getContext().getEcuDataManager();
        // Registered before downloadFile is called, and removed either just below when the start
        // fails or in the END handler.
        ecuDataManager.addEventListener(this);
        DownloadOSSFileParameter parameter = new DownloadOSSFileParameter();
        parameter.setBucket("draronex-private");
        parameter.setRegion("oss-cn-shenzhen");
        parameter.setKey(fileName);
        // Only the parent directory of storeFileName is used: "a/b/c.bin" gives "a/b", and a bare
        // name with no directory gives null.
        parameter.setStorageDir(new File(storeFileName).getParent());
        parameter.setShowProgress(false);
        boolean isStarted = ecuDataManager.downloadFile(parameter);
        // On a failed start the listener is dropped at once and state 5 is posted with the
        // requested key as the file name and an empty message.
        if(!isStarted) {
            ecuDataManager.removeEventListener(this);
            postStateChanged(fileName,5,"",null);
        }
    }

    @Override
    public void onECUDataFileDownloadStateChanged(DownloaderBase downloader, DownloadNotification e) {
        // Null events, empty states, START and PROGRESS are filtered out; of what remains only END
        // does anything.
        if(e != null && !TextUtils.isEmpty(e.getState()) && !e.getState().equals("START") && !e.getState().equals("PROGRESS")) {
            if(e.getState().equals("END")) {
                getContext().getEcuDataManager().removeEventListener(this);
                // State 4 with no text for a clean finish, 5 with a failure text if the download
                // had an error or was cancelled; the file name reported is the notification's URL,
                // not the key.
                postStateChanged(e.getUrl(), e.isHasError() || e.isCanceled() ? 5 : 4, e.isHasError() || e.isCanceled() ? "download failed or cancelled" : null, null);
            }
        }
    }

    /**
     * The remaining listener callbacks are empty because this processor only reacts to file
     * download state.
     */
    @Override
    public void onECUDataListFileCompleted(StateResult<ListFileResult> e) {

    }

    @Override
    public void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> e) {

    }

    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> e) {

    }

    @Override
    public void onECUDataScoreCompleted(StateResult<UserScoreResult> userScoreResultStateResult) {

    }

    @Override
    public void onECUDataDownloadNotificationCompleted(StateResult<String> result) {

    }

    @Override
    public void onECUDataUpdateNotificationCompleted(StateResult<String> result) {

    }

    /**
     * The UpDownloadState is created only on the first call for the current message, so fileName
     * and msgType 0x01 come from that call; later calls only update the text and code.
     */
    public void postStateChanged(String url, int state, String msg, Exception e) {
        if (getCurrentZooMessage().upDownloadState == null) {
            getCurrentZooMessage().upDownloadState = new ZooMessage.UpDownloadState();
            getCurrentZooMessage().upDownloadState.fileName = url;
            getCurrentZooMessage().msgType = 0x01;
        }
        getCurrentZooMessage().upDownloadState.stateText = msg;
        getCurrentZooMessage().upDownloadState.stateCode = state;
        getMessageNotifier().sendMessageToFrontEnd(
                JSON.toJSONString(getCurrentZooMessage()),
                0x11);
        byte[] body;
        char last;
        // State 4 gives error code 0 and selected index 0xFFFA; state 5 gives error code 404 and
        // 0xFFFC; any other state sends no body with 0xFFFC.
        switch (state) {
            case 4:
                body = buildDavmBody(0, "download ok.");
                last = 0xFFFA;
                break;
            case 5:
                body = buildDavmBody(404, "download failed.");
                last = 0xFFFC;
                break;
            default:
                body = null;
                last = 0xFFFC;
                break;
        }
        getCurrentSharedMessage().clear();
        getCurrentSharedMessage().getHeader().getFixedHeader().setType(0x11);
        getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(last);
        getCurrentSharedMessage().setBody(body);
        getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
    }

    /**
     * Example: errorCode 404 (0x0194) with "download ok." (12 bytes) gives length 2 + 2 * 13 = 28,
     * bytes 0x01 0x94, then the text and a zero twice; only the low 16 bits of errorCode are kept.
     */
    private byte[] buildDavmBody(int errorCode, String msg) {
        if (TextUtils.isEmpty(msg))
            msg = "";
        byte[] bytes = null;
        try {
            bytes = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignored..
        }
        // 2-byte error code, then the message twice, each null-terminated
        int len = 2 + 2 * ((bytes == null ? 0 : bytes.length) + 1);
        byte[] body = new byte[len];
        body[0] = (byte) ((errorCode & 0x00FF00) >> 8);
        body[1] = (byte) (errorCode & 0x0000FF);
        // Reached only when UTF-8 encoding fails; the length is then 4 and both strings are empty.
        if (bytes == null) {
            body[2] = 0;
            body[3] = 0;
        } else {
            System.arraycopy(bytes, 0, body, 2, bytes.length);
            body[2 + bytes.length] = 0;
            System.arraycopy(bytes, 0, body, 2 + bytes.length + 1, bytes.length);
            body[2 + 2 * bytes.length + 1] = 0;
        }
        return body;
    }
}
