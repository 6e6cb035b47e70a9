/*
 * Runs the data-stream page of a diagnosis session. Each row message from the DAVM is parsed into
 * rows, merged into the page state kept in lastCDSMessage, and extended with running min/max
 * bounds and reference texts. Stored reference texts come from the CDS reference database. The
 * result goes to the front end, either to the native data-stream activity or as a JSON diagnostic
 * message. User input arrives through onUserInput/onInput and sets the visible row window and the
 * action that processShow returns to the DAVM. When native streams are unsupported or the last
 * header flag is 0, all work goes to PtCdsOldProcessor. onEnter must run before any message is
 * processed, because it creates the counters and the two CDSMessage objects that the other methods
 * use.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.INotificationListener;
import com.draronex.appcore.database.CdsReferenceValueDb;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.RVScrollState;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.recyclerview.activity.DataStreamUtils;
import com.draronex.appcore.recyclerview.activity.IActivityUserInput;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.MyExport;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives input both from the DAVM processor pipeline and from the data-stream activity, and
 * receives its own CDSMessage results through onNotification.
 */
public class PtCdsProcessor extends DiagnosisProcessor implements INotificationListener<CDSMessage>, IActivityUserInput
{
	private static final String TAG = "PtCdsProcessor";
	/**
	 * Page state built up across messages. Each show either replaces its rows or merges new values
	 * into them; it is also the message stored in the context and recorded.
	 */
	private CDSMessage lastCDSMessage;
	/**
	 * Latest user input. processShow turns it into the action sent back to the DAVM and consumes
	 * it.
	 */
	private UserInput lastInput;
	/**
	 * Start of the row window the front end shows. It is set by user input and read when the DAVM
	 * asks for the visible range.
	 */
	private AtomicInteger cdsRangeFromIndex;
	/**
	 * End of the row window. When it is not greater than the start, processShow uses start + 8.
	 */
	private AtomicInteger cdsRangeToIndex;
	/**
	 * Row focused by the user; -1 means none, so the DAVM's own focus index is used.
	 */
	private AtomicInteger lastActRowIndex;
	/**
	 * True until the front end has had a full page. While it is true, processShow sets showMode,
	 * which replaces all rows and records the row count. Exit and multi-select set it again.
	 */
	private AtomicBoolean isFirstPostToFrontEnd;
	private int rowCount;
	/**
	 * Scratch message holding the rows parsed from the current DAVM message before they are
	 * merged.
	 */
	private CDSMessage mTmpCdsMsg;
	private RVScrollState impl;
	private Boolean supportNativeStream;
	private PtCdsOldProcessor oldProcessor;
	/**
	 * Stored reference texts for the current page, keyed by "name(unit)".
	 */
	HashMap<String, String> mMapReference = new HashMap<String, String>();
	/**
	 * Row count of the last showMode message; it caps the range answered to DAVM range requests.
	 */
	private int lastrowCount = 0;
	/**
	 * Set by the back key on the default fragment; onExit then finishes the data-stream activity.
	 */
	private boolean keyExit;
	/**
	 * Prefix of the database key for a page, which is cdsPathFlag + "->" + title. If building it
	 * fails, the prefix stays null and the key starts with "null".
	 */
	private String cdsPathFlag;
	/**
	 * Set after saving references, so that the next processShow reloads them from the database.
	 */
	private AtomicBoolean saveReferenceData = new AtomicBoolean(false);
	/**
	 * Whether the database holds any stored reference for the current page.
	 */
	private AtomicBoolean mIsCustomContainReference = new AtomicBoolean(false);

	/**
	 * Window last used by processShow; saveReference2Db saves only rows inside it.
	 */
	private AtomicInteger mTopIndex = new AtomicInteger(0);
	private AtomicInteger mBottomIndex = new AtomicInteger(0);
	/**
	 * Header flag of the last dummy message that is not a range request. A value of 0 routes
	 * everything to the old processor, 1 selects the native front end and code 102, and -1 means
	 * none seen yet.
	 */
	private int flag = -1;
	/**
	 * Registers this processor as the DataStreamUtils input receiver, so activity input reaches
	 * onInput, and creates the fallback processor.
	 */
	protected PtCdsProcessor(ProcessorContext context, int ptType)
	{
		super(context, ptType);
		DataStreamUtils.getInstance().setInput(this);
		oldProcessor = new PtCdsOldProcessor(context, ptType);
	}

	/**
	 * Set by the back key. The next processShow then answers exit (65532) even without a valid
	 * input; key -100 clears it.
	 */
	private boolean delayExit = false;//延迟退出
	@Override
	protected void onEnter(int previousPtType)
	{
		// State is created lazily, so window and first-post values survive re-entry. Only the
		// focus row and the reference flags are reset on every entry.
		UMengHelper.onEvent(UMengEvent.DiagReadDS);
		supportNativeStream = getContext().getApplicationSettings().getModelProfile().getSupportNativeStream();
		oldProcessor.onEnter(previousPtType);
		if (lastCDSMessage == null)
		{
			lastCDSMessage = new CDSMessage();
		}
		if (cdsRangeFromIndex == null)
			cdsRangeFromIndex = new AtomicInteger(0);
		if (cdsRangeToIndex == null)
			cdsRangeToIndex = new AtomicInteger(0);
		if (lastActRowIndex == null)
			lastActRowIndex = new AtomicInteger(-1);
		else
			lastActRowIndex.set(-1);
		if (isFirstPostToFrontEnd == null)
			isFirstPostToFrontEnd = new AtomicBoolean(true);
		mIsCustomContainReference.set(false);
		saveReferenceData.set(false);
		try
		{
			String str = MiscUtils.reverseCulture(getContext().getCurrentPackage().getSelectedCulture());
			String path = MyExport.getDiagPath(str);
			// Everything up to and including the first "->" is replaced by the application id.
			// Example: "abc->def" with id "p" gives "pdef".
			int indexOf = path.indexOf("->");
			if(indexOf>=0){
				//替换
				String pkg = getContext().getCurrentPackage().getApplicationId();
				path = pkg + path.substring(indexOf+2);
			}
			cdsPathFlag = path;
		}
		catch (Exception e)
		{
			Log.d(TAG, "can not create reference info");
		}
		// Recreated here because a back-key exit on the default fragment sets it to null.
		if (mTmpCdsMsg == null)
			mTmpCdsMsg = new CDSMessage();
	}

	@Override
	protected void onExit(int nextPtType)
	{
		// On the old path, exit is left wholly to the fallback processor.
		if ((supportNativeStream != null && !supportNativeStream) || flag == 0)
		{
			oldProcessor.onExit(nextPtType);
			return;
		}
		lastCDSMessage = null;
		lastInput = null;
		mIsCustomContainReference.set(false);
		saveReferenceData.set(false);
		mMapReference = null;
		// Only a back-key exit on the default fragment resets the window and counters, finishes
		// the activity and closes the reference database. Other exits keep them for the next
		// entry.
		if (keyExit)
		{
			if (DataStreamActivityRpc.isDefaultFragment())
			{
				isFirstPostToFrontEnd.set(true);
				cdsRangeFromIndex.set(0);
				cdsRangeToIndex.set(0);
				rowCount = 0;
				mTmpCdsMsg = null;
				lastrowCount = 0;
				delayExit = false;
				Log.d(TAG, ">>>>>>>>>>>>>cds exit,start finish data stream");
				DataStreamActivityRpc.finishDataStream();
				getContext().getRunner().getCdsReferenceValueDb().close();
			}
		}
		keyExit = false;
	}

	@Override
	protected void onProcess(DAVMServiceClient serviceClient, SharedMessage message, DAVMNotification params)
	{
		// Mark 255 is a visible-range request. It is answered with the current window instead of
		// row data.
		if (message.getHeader().getFixedHeader().getMark() == 255)
		{
			// Visible range is changed
			processVisibleRange(serviceClient, message);
			return;
		}
		processShow(serviceClient, message);
	}

	@Override
	protected synchronized void onProcessDummy(DAVMDummyServiceClient serviceClient, SharedMessage message,
											   DummyDAVMNotification params)
	{
		// Range requests do not change the flag, so they never switch between the old and new
		// paths.
		if(message.getHeader().getFixedHeader().getMark() != 255){
			flag = message.getHeader().getFixedHeader().getFlag();
		}
		if ((supportNativeStream != null && !supportNativeStream) || flag == 0)
		{
			oldProcessor.onProcessDummy(serviceClient, message, params);
			return;
		}

		// There is no real service client on the dummy path, so null is passed.
		onProcess(null, message, null);
	}

	@Override
	protected synchronized boolean onUserInput(UserInput input)
	{
		// The old path handles input itself, and its result is returned unchanged.
		if ((supportNativeStream != null && !supportNativeStream) || flag == 0)
		{
			return oldProcessor.onUserInput(input);
		}
		// Key -100 only cancels a pending delayed exit and is not stored as lastInput.
		if(input.getKey() == -100){
			delayExit = false;
			return true;
		}
		lastInput = input;
		boolean hasPara = (input.getParameters() != null && input.getParameters().length > 0);
		Log.d("hsz", ">>>>>>>>>>>>>select:key=" + input.getKey() + "," + JSON.toJSONString(input.getParameters()));
		// Back key: stores the page in the context and sets delayExit, so the next processShow
		// sends the exit action.
		if (input.getKey() == 65532) //按返回键
		{
			getContext().setLastCDSMessage(lastCDSMessage);
			delayExit = true;
			keyExit = DataStreamActivityRpc.isDefaultFragment();
			return true;
		}
		else if (input.getKey() == -3)//保存参考值
		{
			// Saving is ignored until rows exist. Otherwise the window's observed ranges are
			// saved, custom texts are reapplied, and the next show is made to reload from the
			// database.
			if (lastCDSMessage == null || lastCDSMessage.items == null || lastCDSMessage.items.length == 0)
			{
				return true;
			}

			saveReference2Db();
			loadCustomReference();
			saveReferenceData.set(true);
		}
		else if (hasPara && input.getKey() == -1) // 聚焦行
		{
			// lastInput is already this input, so consuming it here keeps the focus key from
			// becoming the action.
			lastActRowIndex.set(Integer.valueOf(input.getParameters()[0]));
			if (lastInput != null)
				lastInput.consume();
		}
		else if (!hasPara || input.getParameters().length != 2)
		{
			cdsRangeFromIndex.set(0);
			if (input.getParameters() != null)
			{
				Log.d("hsz", ">>>>>>>>>>>>>select:" + JSON.toJSONString(input.getParameters()));
				cdsRangeToIndex.set(input.getParameters().length<8?input.getParameters().length:8);
			}
		}
		else if (input.getKey() == -2) // 刷新行
		{
			// Example: parameters "8","15" set the window to rows 8..15.
			cdsRangeFromIndex.set(Integer.valueOf(input.getParameters()[0]));
			cdsRangeToIndex.set(Integer.valueOf(input.getParameters()[1]));
			if (lastInput != null) // 需要刷新指定行的时候，必须消费前次的消息
				lastInput.consume();
		}
		else if (input.getKey() == 128) // 进入下一页多选
		{
			// Reached only with two parameters, so the window becomes 0..2.
			cdsRangeFromIndex.set(0);
			if (input.getParameters() != null)
			{
				cdsRangeToIndex.set(input.getParameters().length<8?input.getParameters().length:8);
			}
			Log.d("hsz", ">>>>>>>>>>>>>select:" + JSON.toJSONString(input.getParameters()));
		}
		return true;
	}
	
	private static String hexId(byte[] buffer)
	{
		if (buffer != null && buffer.length > 0)
		{
			StringBuilder sb = new StringBuilder(buffer.length * 3);
			for (int i = 0; i < buffer.length; i++)
			{
				sb.append(String.format(Locale.ENGLISH, "%02X", buffer[i] & 0xFF));
			}
			return sb.toString();
		}

		return "";
	}

	@Override
	public synchronized void onNotification(final CDSMessage message)
	{
		// Code 10 marks the JSON diagnostic message, or 102 when the header flag is 1.
		int code = 10;

		if(flag == 1){
			code = 102;
		}
		if(flag == 1 && supportNativeStream != null && supportNativeStream){
			// The activity is started only while the runner is still running.
			if(!DataStreamActivityRpc.isForeground()){
				if(getContext().isRuning()){
					DataStreamActivityRpc.startActivity(DataStreamActivityRpc.isNeedForceRestart());
				}
			}
			if(message.showMode)
			{
				Log.d("hsz", ">>>>>>>>>>>>>>>新页面");
			}


			// Sending is retried: up to 51 attempts with 200 ms sleeps between them, about 10 s in
			// all, before giving up.
			boolean send  =DataStreamActivityRpc.send(message);
			int times = 0;
			while(!send && times <50){
				send = DataStreamActivityRpc.send(message);
				times ++;
				if (send)
					break;
				MiscUtils.sleep(200);
			}
			if(!send){
				Log.d("hsz", ">>>>>>>>>>>>>>>发送失败");
			}
			if(message.showMode){
				// On a new page, asks for a refresh of the first rows: 5 items give "0","5", 20
				// give "0","8", and null gives "0","0". processShow calls this before it reads
				// lastInput, so this consumed -2 input replaces any pending one.
				String[] ss = {"0", "" + Math.min(message.items != null && message.items.length < 8 ? message.items.length : message.items == null ? 0 : 8, 8)};
				Log.d("cds", ">>>>>>>>>>>>>>>>>>>>>UserInput:" + ss[0] + "-" + ss[1]);
				onUserInput(new UserInput(-2, ss));
			}
			// In the native path the first-post flag clears only after a successful send, so a
			// failed first send is retried as a full page.
			if(send && isFirstPostToFrontEnd.get()){
				isFirstPostToFrontEnd.set(false);
			}
		}else{
			String json;
			// The first post sends the full JSON; later posts use the toJsonString(true) form.
			if (isFirstPostToFrontEnd.get())
			{
				json = message.toJsonString();
				isFirstPostToFrontEnd.set(false);
			}
			else
			{
				json = message.toJsonString(true);
			}

			getContext().getGlobalDiagnosticMessage().setBody(json);
			getContext().getGlobalDiagnosticMessage().setCode(code);
			getContext().postDiagnosticMessageToFrontEnd();
		}



		// Recorders get the merged page state, not the snapshot passed in.
		if (getContext().getDataStreamRecorder() != null && getContext().getDataStreamRecorder().isRunning())
		{
			getContext().getDataStreamRecorder().record(lastCDSMessage);
		}
		if (getContext().getDataStreamExporter() != null && getContext().getDataStreamExporter().isRunning())
		{
			getContext().getDataStreamExporter().record(lastCDSMessage);
		}
	}

	private synchronized void processVisibleRange(DAVMServiceClient serviceClient, SharedMessage message)
	{
		int from = cdsRangeFromIndex.get();
		// The end is made exclusive and capped at the last full page's row count. Example: window
		// 0..8 with 5 rows answers 0..5.
		int to = cdsRangeToIndex.get() + 1;
		if (to > lastrowCount)
			to = lastrowCount;
		
		message.getHeader().getFixedHeader().setItemIndex(from);
		message.getHeader().getFixedHeader().setFocusIndex(to);
		// The answer carries the range in itemIndex/focusIndex, selected index 65529 and no body.
		message.getHeader().getFixedHeader().setSelectedIndex(65529);
		message.setBody(null);
		message.writeBuffer(getContext().getGlobalBuffer());

		getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
		getContext().getGlobalDavmParameter().setMessageTime(new Date()); // Broadcast to all adapter
		getContext().postMessageToDAVMAutoReset();
	}

	private synchronized void processShow(DAVMServiceClient serviceClient, SharedMessage message)
	{
		int mFirst = cdsRangeFromIndex.get();
		int mEnd = cdsRangeToIndex.get();

		// An empty or inverted window becomes 8 rows from its start; example: 16..0 becomes
		// 16..24.
		if (mFirst >= mEnd)
		{
			mEnd = mFirst + 8;
		}
		// Saved for saveReference2Db, which stores only rows in this window.
		mTopIndex.set(mFirst);
		mBottomIndex.set(mEnd);
		lastCDSMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());
		// Button bits: bit 0 is help, bit 1 is user button 1, bit 2 is user button 2. Example: 5
		// shows help and user button 2.
		int button = message.getHeader().getFixedHeader().getButton();
		lastCDSMessage.hasHelpBtn = (button & 1) > 0;
		lastCDSMessage.hasUserBtn1 = (button & 2) > 0;
		lastCDSMessage.hasUserBtn2 = (button & 4) > 0;
		// "@REFERENCE" means the body carries a reference triple per row. hasReferenceReal keeps
		// this answer, while hasReference is later widened by stored references.
		lastCDSMessage.hasReference = message.getHeader().getInfo().equals("@REFERENCE");
		lastCDSMessage.hasReferenceReal = lastCDSMessage.hasReference;

		int rc = message.getHeader().getFixedHeader().getItemCount();

		boolean isRefreshRef = false;
		//保存参考值、尚无数据或子数据不一致
		if (saveReferenceData.get() || lastCDSMessage.items == null || lastCDSMessage.items.length != rc)
		{
			isRefreshRef = true;
			saveReferenceData.set(false);
		}
		if (isRefreshRef)
		{
			String str = cdsPathFlag + "->" + lastCDSMessage.title;
			mIsCustomContainReference.set(getContext().getRunner().getCdsReferenceValueDb().selectCount(str) > 0);
			if (mMapReference != null)
				mMapReference = null;
			mMapReference = getContext().getRunner().getCdsReferenceValueDb().select(str);
		}
		lastCDSMessage.showMode = isFirstPostToFrontEnd.get();
		rowCount = rc;
		// The row count for range requests changes only on a full page.
		lastrowCount = lastCDSMessage.showMode ? rowCount : lastrowCount;


		boolean isSucceed = true;
		if(rowCount > 0)
		{
			if(mTmpCdsMsg != null && mTmpCdsMsg.items != null)
				mTmpCdsMsg.items = null;
			// A new array of new items each time, so rows shared with lastCDSMessage through the
			// earlier shallow clone are not overwritten.
			mTmpCdsMsg.items = new CDSMessage.CDSItem[rowCount];
			

			ByteUtils.Finder finder = new ByteUtils.Finder();
			finder.setSource(message.getBody(), message.getBodyIndex());
			for (int i = 0; i < rowCount; i++)
			{
				if(mTmpCdsMsg.items[i] == null)
					mTmpCdsMsg.items[i] = new CDSMessage.CDSItem();
				// Row layout in the body: an id byte array, then name, value, unit and help as
				// UTF-8 C strings.
				byte[] pgId = finder.nextArray();
				// id is the row's position in this message. hexid is the decimal pgId, which is
				// the key used to merge rows across messages.
				mTmpCdsMsg.items[i].id = String.valueOf(i);
				mTmpCdsMsg.items[i].pgId = ByteUtils.byteArrayToLongEx(pgId);
				mTmpCdsMsg.items[i].name = finder.nextCString("UTF-8");
				mTmpCdsMsg.items[i].hexid = "" + mTmpCdsMsg.items[i].pgId;
				mTmpCdsMsg.items[i].value = finder.nextCString("UTF-8");
				mTmpCdsMsg.items[i].unit = finder.nextCString("UTF-8");
				mTmpCdsMsg.items[i].help = finder.nextCString("UTF-8");
				try
				{
					// On a refresh the custom text is read from the stored references. Otherwise
					// it is carried over by index, which stays in range because a refresh is
					// forced whenever the row count differs.
					if(mIsCustomContainReference.get()){
						if(isRefreshRef){
							String refKey = mTmpCdsMsg.items[i].name + "(" + mTmpCdsMsg.items[i].unit + ")";
							mTmpCdsMsg.items[i].custom = (mMapReference != null && mMapReference.containsKey(refKey)) ? mMapReference.get(refKey) : "";
						}else{
							mTmpCdsMsg.items[i].custom = lastCDSMessage.items[i].custom;
						}

					}
					// 此代码不限于整型/浮点型，可能是负数
					Float t = getNumberic(mTmpCdsMsg.items[i].value);
					if (t != null)
					{
						String fmt = getFmtString(mTmpCdsMsg.items[i].value);
						if (t < 0) // 负数时max/min计算相反
						{
							mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, fmt, 1.1f * t);
							mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, fmt, 0.9f * t);
						}
						else
						{
							mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, fmt, 1.1f * t);
							mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, fmt, 0.9f * t);
						}

						mTmpCdsMsg.items[i].realMin = mTmpCdsMsg.items[i].value;
						mTmpCdsMsg.items[i].realMax = mTmpCdsMsg.items[i].value;
						mTmpCdsMsg.items[i].text = null;
					}
					else
					{
						mTmpCdsMsg.items[i].min = null;
						mTmpCdsMsg.items[i].max = null;
						mTmpCdsMsg.items[i].realMin = null;
						mTmpCdsMsg.items[i].realMax = null;
						mTmpCdsMsg.items[i].text = mTmpCdsMsg.items[i].value;
					}
				}
				catch (Exception e)
				{
					// Any failure in a row marks the whole message as failed. The trailer is then
					// skipped and nothing is sent, but the DAVM still gets an action.
					isSucceed = false;
				}
			}

			if (isSucceed)
			{
				// The string before the button texts is read only to move past it.
				finder.nextCString("UTF-8");
				lastCDSMessage.userBtn1Text = finder.nextCString("UTF-8");
				lastCDSMessage.userBtn2Text = finder.nextCString("UTF-8");

				int cntRef = 0;
				if (lastCDSMessage.hasReferenceReal)
				{
					// Builds each row's reference text. Example: value "5", min "1", max "3" gives
					// "5\n[1, 3]", and only min = max "2" gives "[2]".
					for (int i = 0; i < rowCount; i++)
					{
						String refValue = finder.nextCString("UTF-8");
						String refMin = finder.nextCString("UTF-8");
						String refMax = finder.nextCString("UTF-8");
						mTmpCdsMsg.items[i].refValue = refValue;
						mTmpCdsMsg.items[i].refMin = refMin;
						mTmpCdsMsg.items[i].refMax = refMax;
						String refText = null;
						if (!TextUtils.isEmpty(refValue))
							refText = refValue;
						String rangeText = null;
						if (!TextUtils.isEmpty(refMin) && !TextUtils.isEmpty(refMax))
						{
							if (refMin.equals(refMax))
								rangeText = refMin;
							else
								rangeText = refMin + ", " + refMax;
						}
						if (!TextUtils.isEmpty(rangeText))
						{
							if (TextUtils.isEmpty(refText))
								refText = "[" + rangeText + "]";
							else
								refText += "\n[" + rangeText + "]";
						}
						mTmpCdsMsg.items[i].ref = refText;
						if (!TextUtils.isEmpty(refValue) || (!TextUtils.isEmpty(refMin) && !TextUtils.isEmpty(refMax)))
						{
							cntRef++;
						}
					}
					// The reference button shows when any row lacks reference data, or when the
					// page has none at all.
					lastCDSMessage.showRefBtn = cntRef != rowCount;
				}
				else
				{
					lastCDSMessage.showRefBtn = true;
				}

				try
				{
					// A full page, or the first rows, replaces the items with a shallow copy of
					// the parsed rows, which are then the same objects, and reapplies custom
					// texts.
					if (lastCDSMessage.showMode || lastCDSMessage.items == null)
					{
						lastCDSMessage.items = createAndCopyCdsItem(mTmpCdsMsg.items);
						loadCustomReference();
					}
					else
					{
						if (mFirst < 0)
							mFirst = 0;
						// For each parsed row, the matching row inside the window is found (the
						// end is inclusive), and the bounds are widened. realMax/max keep the
						// larger value and realMin/min the smaller, formatted with the new value's
						// decimals. Example: previous realMax "30" and new value "25" keep "30".
						for (int i = 0; i < mTmpCdsMsg.items.length; i++) // 当前可见窗口刷新
						{
							for (int j = mFirst; (j <= mEnd) && (j < lastCDSMessage.items.length); j++)
							{
								if (!mTmpCdsMsg.items[i].hexid.equals(lastCDSMessage.items[j].hexid))
									continue;
								// 比较min/max
								if (getNumberic(mTmpCdsMsg.items[i].value) != null)
									// value 是数字
								{
									String str = getFmtString(mTmpCdsMsg.items[i].value);
									try
									{
									if (!TextUtils.isEmpty(lastCDSMessage.items[j].realMax))
									{
										float t1 = Float.parseFloat(mTmpCdsMsg.items[i].realMax);
										float t2 = Float.parseFloat(lastCDSMessage.items[j].realMax);
										if (t1 < t2)
											mTmpCdsMsg.items[i].realMax = String.format(Locale.ENGLISH, str, t2);
									}
									}catch (Exception ignored){}
									try
									{
									if (!TextUtils.isEmpty(lastCDSMessage.items[j].realMin))
									{
										float t1 = Float.parseFloat(mTmpCdsMsg.items[i].realMin);
										float t2 = Float.parseFloat(lastCDSMessage.items[j].realMin);
										if (t1 > t2)
											mTmpCdsMsg.items[i].realMin = String.format(Locale.ENGLISH, str, t2);
									}
									}catch (Exception ignored){}

									try
									{
									if (!TextUtils.isEmpty(lastCDSMessage.items[j].max))
									{
										float t1 = Float.parseFloat(mTmpCdsMsg.items[i].max);
										float t2 = Float.parseFloat(lastCDSMessage.items[j].max);
										if (t1 < t2)
											mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, str, t2);
									}
									}catch (Exception ignored){}

									try
									{
									if (!TextUtils.isEmpty(lastCDSMessage.items[j].min))
									{
										float t1 = Float.parseFloat(mTmpCdsMsg.items[i].min);
										float t2 = Float.parseFloat(lastCDSMessage.items[j].min);
										if (t1 > t2)
											mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, str, t2);
									}
									}catch (Exception ignored){}
								}
								else
								{
									// Non-numeric values build up their distinct texts joined by
									// "|". Example: "ON" then "OFF" gives "ON|OFF"; a text already
									// contained is not added again.
									String str = "";
									if (TextUtils.isEmpty(lastCDSMessage.items[j].text))
									{
										for (int k = 0; k < mTmpCdsMsg.items.length; k++)
										{
											if (lastCDSMessage.items[j].hexid.equals(mTmpCdsMsg.items[k].hexid))
											{
												str = mTmpCdsMsg.items[k].text;
												break;
											}
										}
									}
									else
									{
										try
										{
											str = lastCDSMessage.items[j].text;
											if (str.indexOf(mTmpCdsMsg.items[i].text) < 0)
											{
												str += "|";
												str += mTmpCdsMsg.items[i].text;
											}
										}catch (Exception ignored){}
									}
									mTmpCdsMsg.items[i].text = str;
								}
								break;
							}
						}


						// Copies merged rows into the page by hexid over all rows, not just the
						// window. Bounds are copied only when non-empty, so recorded bounds are
						// kept. Parsed rows with no matching hexid are dropped.
						for (int i = 0; i < mTmpCdsMsg.items.length; i++) // 当前可见窗口刷新
						{
							for (int j = 0; j < lastCDSMessage.items.length; j++)
							{
								if (!lastCDSMessage.items[j].hexid.equals(mTmpCdsMsg.items[i].hexid))
									continue;
								lastCDSMessage.items[j].hexid = mTmpCdsMsg.items[i].hexid;
								lastCDSMessage.items[j].pgId = mTmpCdsMsg.items[i].pgId;
								lastCDSMessage.items[j].id = mTmpCdsMsg.items[i].id;
								lastCDSMessage.items[j].name = mTmpCdsMsg.items[i].name;
								lastCDSMessage.items[j].value = mTmpCdsMsg.items[i].value;
								lastCDSMessage.items[j].unit = mTmpCdsMsg.items[i].unit;
								lastCDSMessage.items[j].help = mTmpCdsMsg.items[i].help;
								lastCDSMessage.items[j].ref = mTmpCdsMsg.items[i].ref;

								if (!TextUtils.isEmpty(mTmpCdsMsg.items[i].min))
									lastCDSMessage.items[j].min = mTmpCdsMsg.items[i].min;
								if (!TextUtils.isEmpty(mTmpCdsMsg.items[i].max))
									lastCDSMessage.items[j].max = mTmpCdsMsg.items[i].max;
								if (!TextUtils.isEmpty(mTmpCdsMsg.items[i].realMin))
									lastCDSMessage.items[j].realMin = mTmpCdsMsg.items[i].realMin;
								if (!TextUtils.isEmpty(mTmpCdsMsg.items[i].realMax))
									lastCDSMessage.items[j].realMax = mTmpCdsMsg.items[i].realMax;

								if (!TextUtils.isEmpty(mTmpCdsMsg.items[i].refMin))
									lastCDSMessage.items[j].refMin = mTmpCdsMsg.items[i].refMin;
								if (!TextUtils.isEmpty(mTmpCdsMsg.items[i].refMax))
									lastCDSMessage.items[j].refMax = mTmpCdsMsg.items[i].refMax;
								lastCDSMessage.items[j].refValue = mTmpCdsMsg.items[i].refValue;
								lastCDSMessage.items[j].text = mTmpCdsMsg.items[i].text;
								lastCDSMessage.items[j].custom = mTmpCdsMsg.items[i].custom;
								break;
							}
						}
					}

					// The page offers references if the message carries them or stored custom ones
					// exist.
					lastCDSMessage.hasReference = lastCDSMessage.hasReferenceReal || mIsCustomContainReference.get();
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			lastActRowIndex.set(-1);
		}
		// 65535 means no focus and maps to row 0; a row the user focused overrides it.
		int row = message.getHeader().getFixedHeader().getFocusIndex();
		if (row == 65535)
		{
			row = 0;
		}
		if (lastActRowIndex.get() > -1)
			row = lastActRowIndex.get();
		// send
		if (isSucceed)
		{
			lastCDSMessage.winLeftIndex = cdsRangeFromIndex.get();
			lastCDSMessage.winRightIndex = cdsRangeToIndex.get();
			// The snapshot holds this message's rows with merged bounds. The clone is shallow, so
			// filling ref from custom here also changes the parsed rows themselves.
			CDSMessage msg = createAndCopyFromCdsMessage();
			if(msg.items != null){
				for(int i=0;i < msg.items.length;i++){
					if(TextUtils.isEmpty(msg.items[i].ref) && mIsCustomContainReference.get()){
						msg.items[i].ref = msg.items[i].custom;
					}
				}
			}

			onNotification(msg);
		}
		// advance to next state
		getContext().setLastCDSMessage(lastCDSMessage);
		// 65529: 无操作, 65532: 退出数据流
		int action = 65529;
		if (lastInput != null && lastInput.isValid())
		{
			if (lastInput.getKey() == 65532 || delayExit)
			{
				delayExit = false;
				action = 65532;
			}
			else
			{
				action = lastInput.getKey();
				if (action == 65529)
				{
					action = 65529;
				}
				else if (action < 0)
					action = 65529;
			}
			lastInput.consume();
		}
		else if (delayExit)
		{
			delayExit = false;
			action = 65532;
		}
		// Multi-select writes a header with selected index 65517 and the count, then each chosen
		// row index as a short in ascending order. Example: "5","2" writes 2 then 5. The DAVM is
		// messaged directly instead of through unlockUsedByCdsAct.
		if (action == 128) // 发送多选的行
		{
			isFirstPostToFrontEnd.set(true);
			int[] selectedIndexes = lastInput.getIntParametersEx();
			int count = selectedIndexes.length;
			message.getHeader().getFixedHeader().setSelectedIndex(65517);
			message.getHeader().getFixedHeader().setItemCount(count);
			message.getHeader().writeBuffer(getContext().getGlobalBuffer());
			Arrays.sort(selectedIndexes);
			String st = "";
			for(int i=0;i<count;i++){
				int id = selectedIndexes[i];
				getContext().getGlobalBuffer().writeShort(id);
				st += id+",";
			}
			Log.d("CDS", ">>>>>>>>>>"+st);
			getContext().getGlobalDavmParameter().setMessageTime(new Date()); // Broadcast to all adapter
			getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
			getContext().postMessageToDAVMAutoReset();
		}
		else
		{
			if (action == 65532)
			{
				// After exit, the next entry starts with a full page.
				isFirstPostToFrontEnd.set(true);
			}
			getContext().unlockUsedByCdsAct(action, message.getHeader().getFixedHeader().getItemIndex(), row);
		}
	}

	private CDSMessage createAndCopyFromCdsMessage()
	{
		// Copies the header fields from the page state but the rows from the current parse; with
		// no parsed rows, the snapshot gets an empty array.
		CDSMessage retval = new CDSMessage();
		retval.title = lastCDSMessage.title;
		retval.hasHelpBtn = lastCDSMessage.hasHelpBtn;
		retval.hasUserBtn1 = lastCDSMessage.hasUserBtn1;
		retval.hasUserBtn2 = lastCDSMessage.hasUserBtn2;
		retval.hasReference = lastCDSMessage.hasReference;
		retval.hasReferenceReal = lastCDSMessage.hasReferenceReal;
		retval.userBtn1Text = lastCDSMessage.userBtn1Text;
		retval.userBtn2Text = lastCDSMessage.userBtn2Text;
		retval.winLeftIndex = lastCDSMessage.winLeftIndex;
		retval.winRightIndex = lastCDSMessage.winRightIndex;
		retval.showRefBtn = lastCDSMessage.showRefBtn;
		retval.showMode = lastCDSMessage.showMode;
		
		if (mTmpCdsMsg.items != null)
			retval.items = mTmpCdsMsg.items.clone();
		else
			retval.items = new CDSMessage.CDSItem[0];
		return retval;
	}

	private CDSMessage.CDSItem[] createAndCopyCdsItem(final CDSMessage.CDSItem[] src)
	{
		// Returns null for null or empty input; otherwise a shallow copy that shares the item
		// objects.
		if(src == null || src.length <= 0){
			return null;
		}
		return src.clone();
	}

	/**
	 * 读取自定义参考值
	 */
	private void loadCustomReference()
	{
		// Applies stored texts by "name(unit)". Rows with no stored entry keep their current
		// custom text.
		if (!mIsCustomContainReference.get())
			return;

		if (lastCDSMessage.items == null || lastCDSMessage.items.length == 0)
		{
			return;
		}
		if (mMapReference.isEmpty())
		{
			return;
		}
		for (int i = 0; i < lastCDSMessage.items.length; i++)
		{
			CDSMessage.CDSItem cdsItem = lastCDSMessage.items[i];
			if (cdsItem == null)
				continue;
			String str = cdsItem.name + "(" + cdsItem.unit + ")";
			if (mMapReference.containsKey(str))
			{
				lastCDSMessage.items[i].custom = mMapReference.get(str);
			}

		}
	}

	/*
	* 保存参考值
	* */
	private void saveReference2Db()
	{
		// Saves the observed range of each row in the last shown window, top..bottom inclusive and
		// clipped to the rows present. Rows that already have a message reference are skipped.
		// Example: realMin "12", realMax "30" stores "[12, 30]" under the page key and
		// "name(unit)".
		int top = mTopIndex.get();
		int bottom = mBottomIndex.get();
		List<CdsReferenceValueDb.ReferenceDataBean> referenceDataBeans = new LinkedList<>();
		String path = cdsPathFlag + "->" + lastCDSMessage.title;
		for (int i = top; (i <= bottom) && (i >= 0) && (i < lastCDSMessage.items.length); i++)
		{
			CDSMessage.CDSItem cdsItem = lastCDSMessage.items[i];
			if (cdsItem == null || cdsItem.name == null || cdsItem.unit == null)
				continue;
			//避免之前已有参考值的不再保存，只将原来无参考值的、使用下面范围的保存
			if ((lastCDSMessage.hasReferenceReal && TextUtils.isEmpty(cdsItem.ref)) || !lastCDSMessage.hasReferenceReal)
			{
				if (!TextUtils.isEmpty(cdsItem.realMin) && !TextUtils.isEmpty(cdsItem.realMax))
				{
					CdsReferenceValueDb.ReferenceDataBean referenceDataBean = new CdsReferenceValueDb.ReferenceDataBean();
					referenceDataBean.setPath(path);
					referenceDataBean.setItem(cdsItem.name + "(" + cdsItem.unit + ")");
					referenceDataBean.setRefValue(String.format(Locale.ENGLISH, "[%s, %s]", cdsItem.realMin, cdsItem.realMax));
					referenceDataBeans.add(referenceDataBean);
				}

			}
		}
		if (referenceDataBeans.size() > 0)
		{
			CdsReferenceValueDb.ReferenceDataBean[] items = new CdsReferenceValueDb.ReferenceDataBean[referenceDataBeans.size()];
			getContext().getRunner().getCdsReferenceValueDb().insertOrUpdate(referenceDataBeans.toArray(items));
		}

		//更新缓存
		mMapReference = getContext().getRunner().getCdsReferenceValueDb().select(path);
	}

	private String getFmtString(String value)
	{
		// Keeps the value's number of decimals after the first '.'. Example: "12.50" gives "%.2f"
		// and "7" gives "%.0f".
		int index = value.indexOf('.');
		int decimalPoints = index >= 0 ? (value.length() - index - 1) : 0;
		if (decimalPoints < 0)
			decimalPoints = 0;
		return String.format(Locale.ENGLISH, "%%.%df", decimalPoints);
	}

	@SuppressWarnings("unused")
	private String compareStr(String ref1, String ref2)
	{
		if (TextUtils.isEmpty(ref2))
			return ref1;
		if (TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2))
			return ref2;
		if (TextUtils.isEmpty(ref1) && TextUtils.isEmpty(ref2))
			return "";
		return (ref1.compareTo(ref2) <= 0) ? ref2 : ref1;
	}

	/**
	 * Returns null for empty or unparsable text. Float.parseFloat also accepts forms such as "1e3"
	 * or "NaN", so these count as numbers.
	 */
	private Float getNumberic(String value)
	{
		Float retval = null;
		if (TextUtils.isEmpty(value))
			return retval;
		try
		{

			retval = Float.parseFloat(value);
		}
		catch (NumberFormatException e)
		{
			try
			{
				retval = Integer.parseInt(value) * 1.0f;
			}
			catch (NumberFormatException e1)
			{
				retval = null;
			}
		}
		return retval;
	}

	@Override
	public void onInput(UserInput input)
	{
		// Tags the input with this processor's pt type before handling it; the handled result is
		// dropped.
		input.setPtType(getPtType());
		onUserInput(input);
	}
}
