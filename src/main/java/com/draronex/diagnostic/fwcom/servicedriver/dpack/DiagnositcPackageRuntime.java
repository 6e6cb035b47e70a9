/*
 * Starts and stops diagnostic applications through a DiagnosticPackageServiceClient named
 * "PackageManager". The constructor reads the client id from application metadata and connects at
 * once; run and stop then forward to the service. Service callbacks are ignored, so the outcome of
 * run and stop is seen only through their boolean return values.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagnositcPackageRuntime implements IServiceClientNotify {
    private static final String CLIENT_ID_NAME = "diagnostic_runtime_client_id";
    private static final String TAG = "DPR";
    private Context context;
    private DiagnosticPackageServiceClient packageService;

    public Context getContext() {
        return this.context;
    }

    public DiagnositcPackageRuntime(Context context) {
        this.context = context;
        this.packageService = new DiagnosticPackageServiceClient(this.context, this, "PackageManager");
        // The client id comes from the application metadata entry diagnostic_runtime_client_id and
        // is set before connecting.
        this.packageService.setId(packageService.getApplicationLongMetadata(CLIENT_ID_NAME));
        this.packageService.connect();
    }

    /**
     * A null datetime means now; the time goes to the service as text in yyyy-MM-dd HH:mm:ss form,
     * so seconds are the finest unit.
     */
    public boolean run(String applicationId, Date datetime) {
        SimpleDateFormat format = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // parse the whole formatted string so the round trip drops sub-second precision
        ParsePosition err = new ParsePosition(0);
        if (datetime == null) {
            datetime = new Date();
        }
        String startTime = format.format(datetime);
        Date d = format.parse(startTime, err);
        String time = format.format(d);
        return this.packageService.run(applicationId, time);
    }

    /**
     * A null or empty application id returns false without contacting the service.
     */
    public boolean stop(String applicationId) {
        if (TextUtils.isEmpty(applicationId)) {
            return false;
        }
        return this.packageService.stop(applicationId);
    }

    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> client) {

    }

    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> client) {

    }

    @Override
    public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification response) {

    }
}
