/*
 * Declares the operations a DAVM client offers on top of IClient: connect and disconnect, run a
 * diagnostic package, send messages, stop, and send control commands. Each of run, send and stop
 * also has an overload without a callId.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.IClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public interface IDAVMServiceDriver<TData extends ServiceInvokeNotification>
        extends IClient<TData> {

    boolean connect();

    void disconnect();

    DiagnosticPackageInfo getRunningPackage();

    boolean run(DiagnosticPackageInfo packageInfo, String callId);

    boolean run(DiagnosticPackageInfo packageInfo);

    boolean send(DAVMParameter p, String callId);

    boolean send(DAVMParameter p);

    boolean send(String p, String callId);

    boolean send(String p);

    boolean stop(boolean notifyServer, String callId);

    boolean stop(boolean notifyServer);

    boolean control(String ctrlName, String parameter);
}
