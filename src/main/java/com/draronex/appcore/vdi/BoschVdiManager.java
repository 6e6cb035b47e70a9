/*
 * Coordinates binding the device serial number and bringing up the connection, running requests on
 * its own scheduler thread. init and bindSerialNo start the machine if necessary and post
 * messages, and handleMessage sends them to onInit and onbindSerialNo. onInit compares the locally
 * read serial with the one stored in the user profile, then either connects and asks
 * BoschVdiConnect for an IP or opens the virtual Wi-Fi. Bind outcomes reach the registered
 * IBindVdiResult listeners through postBindSerialNo. SocketService reports back through
 * onBindResult, which connects and requests an IP when the stored one is missing or belongs to
 * another serial.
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
import com.draronex.diagnostic.fwcom.socket.IVDIBindResult;
import com.draronex.diagnostic.fwcom.socket.SocketService;
import com.draronex.settings.ApplicationEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BoschVdiManager extends ScheduleMachine implements IVDIBindResult
{
	/**
	 * Placeholder serial of ten zeros: binding it gives isBin false and clears the stored
	 * response, and onBindResult ignores it.
	 */
	public final static String                        tempSeralNo          = "0000000000";
	private static final int           MSG_BIN_SERIALNO     = 0;
	private static final int           MSG_VDI_INIT         = 1;
	private static final int           MSG_UNBIN_SERIALNO = 2;
	private              List<IBindVdiResult>         callbacks            = null;
	private              BoschVdiConnect              boschVdiConnect      = null;
	private              ApplicationEnvironment       environment          = null;

	public BoschVdiManager(ApplicationEnvironment applicationEnvironment)
	{
		super("BoschVdi$1");
		environment = applicationEnvironment;
		callbacks = new ArrayList<>();
		boschVdiConnect = new BoschVdiConnect(applicationEnvironment);
	}

	/**
	 * Returns the live list rather than a copy; addEventListener, removeEventListener and
	 * postBindSerialNo all lock on this list while using it.
	 */
	public List<IBindVdiResult> getEventListeners()
	{
		return callbacks;
	}

	/**
	 * Null listeners are ignored, and a listener already in the list is not added a second time.
	 */
	public void addEventListener(IBindVdiResult eventListener)
	{
		synchronized (callbacks)
		{
			if (eventListener != null)
			{
				if (!callbacks.contains(eventListener))
				{
					callbacks.add(eventListener);
				}
			}
		}
	}

	public void removeEventListener(IBindVdiResult eventListener)
	{
		synchronized (callbacks)
		{
			if (eventListener != null)
			{
				if (callbacks.contains(eventListener))
				{
					callbacks.remove(eventListener);
				}
			}
		}
	}

	/**
	 * Registers the listener with both BoschVdiConnect and SocketService, then runs onInit on the
	 * scheduler after 2000 ms.
	 */
	public void init(ISocketConnectState connectState)
	{
		boschVdiConnect.setConnectState(connectState);
		startIfNecessary();
		Handler handler = getScheduleHandlerIfAvailable();
		Message message = handler.obtainMessage(MSG_VDI_INIT);
		handler.sendMessageDelayed(message, 2000);
	}

	/**
	 * 绑定序列号
	 *
	 * @param serialNo
	 */
	public void bindSerialNo(String serialNo)
	{
		startIfNecessary();
		Handler handler = getScheduleHandlerIfAvailable();
		// With no handler the request is dropped, and no listener hears about it.
		if (handler == null)
		{
			return;
		}
		Message message = handler.obtainMessage(MSG_BIN_SERIALNO);
		message.obj = serialNo;
		handler.sendMessageDelayed(message, 10);

	}

	/**
	 * 解绑序列号
	 */
	public void unBindSerialNo()
	{
		startIfNecessary();
		Handler handler = getScheduleHandlerIfAvailable();
		if (handler == null)
		{
			return;
		}
		Message message = handler.obtainMessage(MSG_UNBIN_SERIALNO);
		handler.sendMessageDelayed(message, 10);
	}

	private void startIfNecessary()
	{
		if (isRunning())
		{
			return;
		}
		start();
	}


	@Override
	protected void handleMessage(Message msg) throws IOException
	{
		switch (msg.what)
		{
		case MSG_BIN_SERIALNO:
		{
			// A null payload reaches onbindSerialNo as null, which it reports as a failed bind.
			onbindSerialNo(msg.obj == null ? null : msg.obj.toString());

			break;
		}
		case MSG_VDI_INIT:
		{
			onInit();
			break;
		}
		}
	}

	/**
	 * 初始化
	 */
	private void onInit()
	{
		Log.d(TAG, "开始初始化...");
		// The work runs on a new thread, so the scheduler thread is not blocked while it waits on
		// SocketService.
		new Thread(() -> {
			int interfaceCount = SocketService.getInstance().getNetworkInterfaces();
			// Nothing happens unless more than one network interface is reported.
			if (interfaceCount > 1)
			{
				BroadcastResponse bResponse = environment.getSettings().getUserProfile().getBocshResponse();
				String sn = BocshFileUtils.readLocalSerialNo();
				// The second half can only hold when sn equals a non-empty stored serial, so in
				// effect this branch runs whenever the local serial is non-empty.
				if ((!TextUtils.isEmpty(sn)) || ((bResponse != null) && !TextUtils.isEmpty(bResponse.getSn())
						&& bResponse.getSn().equals(sn)))
				{
					SocketService.getInstance().bindSerialNo(sn);
					SocketService.getInstance().doConnect();
					SocketService.getInstance().setVDIBindResult(this);
					// A stored response that lacks a serial or an IP is replaced with one holding
					// only the local serial, persisted, and an IP lookup is started after 300 ms.
					if (bResponse == null || TextUtils.isEmpty(bResponse.getSn()) || TextUtils.isEmpty(bResponse.getIp()))
					{
						BroadcastResponse response = new BroadcastResponse();
						response.setSn(sn);
						environment.getSettings().getUserProfile().setBocshResponse(response);
						environment.getSettings().persist();
						boschVdiConnect.requestIP(300);
					}

				}
				else
				{
					// Here the local serial is empty, so a serial saved in the profile is bound
					// again and the virtual Wi-Fi is opened.
					if (bResponse != null && !TextUtils.isEmpty(bResponse.getSn()))
					{
						Log.d(TAG, "虚拟热点序列号:" + sn);
						if (TextUtils.isEmpty(sn) || !bResponse.getSn().equals(sn))
						{

							Log.d(TAG, "打开虚拟热点....");
							SocketService.getInstance().bindSerialNo(bResponse.getSn());
							SocketService.getInstance().openVirtualWiFi(this);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Accepts an optional sign followed by zero or more digits, so "" and "-" also match; the
	 * length check in onbindSerialNo then requires exactly ten characters.
	 */
	private static boolean isInteger(String str)
	{
		Pattern        pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}

	/**
	 * 绑定序列号
	 * @param sn 序列号
	 */
	private void onbindSerialNo(String sn)
	{
		BindResult bindResult = new BindResult();
		// Example: "0123456789" passes, "12345" fails on length. A rejected serial is reported
		// with result false, isBin false and newResponse null.
		if (TextUtils.isEmpty(sn) || !isInteger(sn) || sn.length() != 10)
		{
			Log.e(TAG, "空序列号绑定失败，绑定失败!!!");
			postBindSerialNo(bindResult);
			return;
		}

		// isBin is true for every valid serial except the all-zero placeholder.
		bindResult.isBin = !tempSeralNo.equals(sn);
		SocketService.getInstance().bindSerialNo(sn);
		// Passing this registers the manager to receive onBindResult from SocketService.
		boolean isOpen = SocketService.getInstance().openVirtualWiFi(BoschVdiManager.this);
		if (isOpen)
		{
			if (!tempSeralNo.equals(sn))
			{
				// For a real serial, the profile's response, or a new one, carries the new serial
				// to listeners; this path does not persist settings.
				BroadcastResponse newResponse = environment.getSettings().getUserProfile().getBocshResponse();
				if (newResponse == null)
				{
					newResponse = new BroadcastResponse();
				}
				newResponse.setSn(sn);
				bindResult.result = true;
				bindResult.newResponse = newResponse;
				postBindSerialNo(bindResult);
			}
			else
			{
				// For the placeholder, the stored response is reset to an empty one and persisted,
				// while listeners get a fresh response holding the placeholder.
				BroadcastResponse response = new BroadcastResponse();
				response.setSn(sn);
				bindResult.newResponse = response;;
				bindResult.result = true;
				environment.getSettings().getUserProfile().setBocshResponse(new BroadcastResponse());
				environment.getSettings().persist();
				postBindSerialNo(bindResult);
			}
		}
		else
		{
			// Opening the virtual Wi-Fi failed, so the result stays false while isBin still
			// reflects the serial.
			postBindSerialNo(bindResult);
		}
	}

	private void postBindSerialNo(BindResult result)
	{
		// Listeners are called on a copy taken under the lock, so they can add or remove listeners
		// during the callback; an exception from one listener is swallowed so the rest still run.
		List<IBindVdiResult> snapshot;
		synchronized (callbacks)
		{
			snapshot = new ArrayList<>(callbacks);
		}
		for (IBindVdiResult callback : snapshot)
		{
			try
			{
				callback.onBindVdiResult(result);
			}
			catch (Exception ex)
			{
			}

		}
	}

	/**
	 * Acts only when isCallback is true. An empty or placeholder local serial stops here;
	 * otherwise it connects, then requests an IP after 1500 ms if the stored serial differs or the
	 * IP is empty, or else reports the connection as up.
	 */
	@Override
	public void onBindResult(boolean isCallback)
	{
		if (isCallback)
		{
			String sn = BocshFileUtils.readLocalSerialNo();
			Log.d(TAG, "onBindResult:" + sn);
			if ((tempSeralNo.equals(sn) || TextUtils.isEmpty(sn)))
			{
				return;
			}
			SocketService.getInstance().bindSerialNo(sn);
			SocketService.getInstance().doConnect();
			BroadcastResponse response = environment.getSettings().getUserProfile().getBocshResponse();

			if (response == null)
			{
				response = new BroadcastResponse();
			}
			if((TextUtils.isEmpty(response.getSn()) || !response.getSn().equals(sn)) || TextUtils.isEmpty(response.getIp()))
			{
				boschVdiConnect.requestIP(1500);
			} else
			{
				boschVdiConnect.setConnectState(true);
			}

		}
	}

}
