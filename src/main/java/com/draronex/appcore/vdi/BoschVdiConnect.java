/*
 * Polls for the device's IP address on a scheduler thread by broadcasting through the
 * SocketService singleton, retrying every 300 ms until a response with a non-empty IP arrives.
 * requestIP starts the machine if needed and posts the start message, which handleMessage passes
 * to doRequestIP. On success the response is stored in the user profile and persisted, and the
 * registered connect-state listener is told the connection is up. setConnectState hands that same
 * listener to SocketService as well.
 */
package com.draronex.appcore.vdi;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.socket.BocshFileUtils;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;
import com.draronex.diagnostic.fwcom.socket.ISocketConnectState;
import com.draronex.diagnostic.fwcom.socket.SocketService;
import com.draronex.settings.ApplicationEnvironment;

import java.io.IOException;

public class BoschVdiConnect extends ScheduleMachine
{
	private static final String TAG                  = "BoschVdiConnect";
	private static final int    MSG_VDI_START_CONNECT = 0;
	private static final int    MSG_VDI_STOP_CONNECT  = 1;
	public static final int    MSG_VDI_INIT          = 2;
	private ISocketConnectState connectState          = null;
	private boolean             isRequest             = false;

	public BoschVdiConnect(ApplicationEnvironment applicationEnvironment) {
		environment = applicationEnvironment;
	}

	public void setConnectState(ISocketConnectState connectState)
	{
		this.connectState = connectState;
		SocketService.getInstance().setConnectState(connectState);
	}

	@Override
	protected void handleMessage(Message msg) throws IOException
	{
		switch (msg.what)
		{
		case MSG_VDI_START_CONNECT: {
			doRequestIP();
			break;
		}
		}
	}

	/**
	 * Forwards a connection status to the registered listener; does nothing when none has been
	 * set.
	 */
	public void setConnectState(boolean enable)
	{
		if (connectState != null)
			connectState.onConnectState(enable);
	}

	public void requestIP(final long delay)
	{
		isRequest = true;
		// The machine must be running before its handler can be fetched and the message posted.
		startIfNecessary();
		Handler handler = getScheduleHandlerIfAvailable();
		Message message = handler.obtainMessage(MSG_VDI_START_CONNECT);
		handler.sendMessageDelayed(message, delay);
	}

	private void doRequestIP()
	{
        BroadcastResponse response = SocketService.getInstance().sendBroadcast();
		// A null response or an empty IP counts as a failed attempt and schedules another one
		// through requestIP, so polling continues with no retry limit until an IP arrives.
		if((response == null) || TextUtils.isEmpty(response.getIp()))
		{
			isRequest = false;
			requestIP(300);
		}
		else
		{
			environment.getSettings().getUserProfile().setBocshResponse(response);
			environment.getSettings().persist();
			Log.d(TAG, "获取ip地址成功.....");
			if(connectState != null)
			{
				connectState.onConnectState(true);
			}
			isRequest = false;
		}
	}

	/**
	 * Returns true when no local serial number can be read.
	 */
	public boolean isOpenVirtualWiFi()
	{
		String sn = readLocalSerialNo();
		return TextUtils.isEmpty(sn);
	}

	public String readLocalSerialNo()
	{
		return BocshFileUtils.readLocalSerialNo();
	}

	private ApplicationEnvironment environment;

	private void startIfNecessary()
	{
		if (isRunning())
		{
			return;
		}
		start();
	}


}
