/*
 * Drains one client's notification queue on the ScheduleMachine's handler and pushes each
 * notification to the client through serviceNotify. Construction starts the machine and posts the
 * first message. Each handled message dequeues one notification, sends it and posts the next
 * message at once. When the queue is empty, it polls again after 10 ms. JSON longer than 4096
 * chars is gzipped and Base64-encoded behind a "B64-ZIP:" prefix.
 */
package com.draronex.diagnostic.fwcom;

import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import com.draronex.diagnostic.fwcom.io.ZipUtils;

public class ServiceInvokeNotificationScheduler extends ScheduleMachine implements IClientResource {

    private ClientInfo client;
    private SerializeType serializeType;

    public static enum SerializeType {
        JSON,
        Binary
    }

    public ServiceInvokeNotificationScheduler(ClientInfo client, SerializeType serializeType) {
        super();
        this.client = client;
        this.serializeType = serializeType;
        // The machine is started before the first message is posted, because handleMessage drops
        // every message while isRunning() is false.
        this.start(); // started
        this.scheduleNotify(); // schedule
    }

    private void scheduleNotify() {
        try {
            // If posting throws, the exception is swallowed and no next message is queued, so the
            // polling loop ends.
            this.getScheduleHandler().sendEmptyMessage(1987);
        } catch (Exception ex) {
        }
    }

    private void scheduleNotify(int delay) {
        try {
            this.getScheduleHandler().sendEmptyMessageDelayed(1987, delay);
        } catch (Exception ex) {
        }
    }

    @Override
    public long getClientId() {
        return this.client.getId();
    }

    @Override
    public void setClientId(long clientId) {
    } // 客户端Id不可修改

    @Override
    protected void handleMessage(Message msg) {
        // A stopped machine posts no further message, so the loop ends here. The message's what
        // code is not checked, so every message is handled the same way.
        if (!this.isRunning()) {
            return;
        }

        ServiceInvokeNotification notify = this.client.getNotificationQueue().dequeue();
        if (notify == null) {
            this.scheduleNotify(10); // 没有数据, 等待
        } else {
            try {
                String notifyJson = notify.toJson();
                // Length is counted in chars. A 5000-char JSON is sent gzipped and Base64-encoded
                // without padding behind the prefix, while 4096 chars or fewer go as plain JSON.
                if (notifyJson.length() > 4096) {
                    // compress
                    notifyJson = "B64-ZIP:"
                            + Base64.encodeToString(ZipUtils.compressForGzip(notifyJson), Base64.NO_PADDING);
                }

                this.client.getClient().serviceNotify(notifyJson);
                // Recycled only after a successful send. On RemoteException the notification is
                // neither recycled nor re-queued.
                notify.recycle();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            // Posted whatever the send outcome, so one failing client call does not stall the
            // queue.
            this.scheduleNotify(); // schedule next
        }
    }
}
