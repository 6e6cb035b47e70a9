/*
 * Bridges Java code and the native "draronex" library, which is loaded when the class initializes.
 * Most members are native declarations; the Java methods wrap them or answer for the host app.
 * Those helpers read a static MyExportEnvironment set by setEnvironment, so path getters return
 * null and progress triggers do nothing until it is set. The shared static connectState records
 * bin-file and start-address lookup failures until clearConnectState resets it. Other shared state
 * is the forced firmware path (downloadVciPath) and the smartEnter flag.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ProGuard;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VCIProfileStorage;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxDownloader;

public class MyExport
{

	/**
	 * Only the x64 name is checked on disk, by loadDynamic; neither name is passed to the native
	 * loaders, which receive the directory.
	 */
	public static final String libscan="libscan.so";
	public static final String libscan_x64="libscan_x64.so";
	/**
	 * Values passed as commType to initConnect and closeComm.
	 */
	public final static int COMM_TYPE_BT = 0;
    public final static int COMM_TYPE_TTY = 1;
    public final static int COMM_TYPE_WIFI = 2;
    public final static int COMM_TYPE_USB = 3;
    public final static int COMM_TYPE_VDISOCKET = 4;
    public final static int COMM_TYPE_SOCKET = 6;
    public static final String TTY_PARITY_NONE = "NONE";
    public static final String TTY_PARITY_EVEN = "EVEN";
    public static final String TTY_PARITY_ODD = "ODD";
	/**
	 * Delegates to the private native initComm, with param passed through as its path argument.
	 */
	public static boolean initConnect(int commType, String param)
	{
		return initComm(commType,  param);
	}
	
	/**
	 * Resets the error that copyDataFile or getStartAddressByVciType may have left in
	 * connectState.
	 */
	public static void clearConnectState()
	{
		connectState = ConnectState.ERROR_NONE;
	}

	public native static HashMap<String, String> initBox();

	public native static void shareInit(char appId);
	public native static void shareSetAppName(String appName);
	public native static boolean initZoo(String s);

	public native static void setConsole(final String message);
	public native static void setComm(int value);

	private native static boolean initComm(int commType, String path);

	public native static void ignoreDownloadVci(boolean ignoreDownloadVci);
	
	public native static void closeComm(int commType);
	
	public native static void afterDiagUpdate();
	
	/**
	 * Uses the x64 loader only when all of these hold: a profile loads, its model profile is
	 * non-null and supports arm64, the device is arm64, and libscan_x64.so exists in the
	 * directory. Every other case falls back to loadDynamicLibrary. Both loaders get the original
	 * directory string, not the file path.
	 */
	public static boolean loadDynamic(String dynamicLibPath)
    {
		ApplicationProfile profile = ApplicationProfileStorage.load(ContextHolder.getContext(), true);
		if(profile != null){
			if (profile.getModelProfile() != null && profile.getModelProfile().getSupportArm64() && MiscUtils.isArm64()) {
				// Adds a separator only when missing, so "/data/libs" and "/data/libs/" both give
				// "/data/libs/libscan_x64.so".
				String path = (!dynamicLibPath.endsWith(File.separator) ? dynamicLibPath + File.separator : dynamicLibPath) + libscan_x64;
				File lib = new File(path);
				if(lib.exists()) {
					Log.d(TAG, "loadDynamic "+ lib.getName());
					return loadDynamicLibraryX64(dynamicLibPath);
				} else {
					return loadDynamicLibrary(dynamicLibPath);
				}
			} else {
				return loadDynamicLibrary(dynamicLibPath);
			}
		} else {
			return loadDynamicLibrary(dynamicLibPath);
		}
		
	}

	/**
	 * Public entry point for the private native closeDynamicLibrary.
	 */
	public static void CloseDynamicLibrary()
    {
	    Log.d(TAG, ">>>>>>>>>CloseDynamicLibrary");
	    closeDynamicLibrary();
    }
	
	public static boolean isSmartEnter() {
		return smartEnter;
	}

	public static void setSmartEnter(boolean smartEnter) {
		MyExport.smartEnter = smartEnter;
	}

	private native static boolean loadDynamicLibrary(String dynamicLibPath);
	private native static boolean loadDynamicLibraryX64(String dynamicLibPath);

	private native static void closeDynamicLibrary();

    public native static void setContext(final Context context, final AssetManager am);

	public static String getDownloadVciPath() {
		return downloadVciPath;
	}

	public static void setDownloadVciPath(String newDownloadVciPath) {
		downloadVciPath = newDownloadVciPath;
	}

	public static byte[] saveToData()
    {
        return shareSaveToData();
    }

    public static void restoreFromData(byte[] buffer)
    {
        shareRestoreFromData(buffer);
    }

    /**
     * Unpacks the native int: the low 16 bits are the value, and any set bit in the high 16 sets
     * the flag. For example 0x00010C80 gives (true, 3200). A low half above 0x7FFF becomes
     * negative when cast, so 0x0000FFFF gives (false, -1).
     */
    public static Pair<Boolean, Short> readVehicleVoltage()
    {
        int res = shareReadVehicleVoltage();

        short v = (short) (res & 0xFFFF);
        boolean dv = ((res & 0xFFFF0000) != 0);

        return new Pair<Boolean, Short>(dv, v);
    }

    public static MyExportEnvironment getEnvironment() {
		return environment;
    }

    /**
     * Native setContext runs at most once, guarded by IssetContext, so later environments with
     * another Context do not reach it. The downloader's context, though, is updated on every call
     * with a non-null context. Passing null clears the field but leaves the flag set.
     */
    public static void setEnvironment(MyExportEnvironment environment)
    {
        MyExport.environment = environment;
        if (environment != null && environment.getContext() != null) {
			if(!IssetContext){
				IssetContext = true;
				Log.d("DRARONEX debug", "setContext--->setEnvironment");
				MyExport.setContext(environment.getContext(), environment.getContext().getAssets());
			}
            Cocos2dxDownloader.setContext(environment.getContext());
        }
    }

    private static boolean IssetContext = false;
    /**
     * Tries ProGuard.fixPro first and falls back to a plain copy only when it returns false. On
     * success newPath stays the requested path, so the result is true for any non-empty target.
     */
    public static boolean copyFile(String oldPath, String newPath) 
	{
    	Log.d(TAG, "start fixPro file to:" + newPath);
    	if(ProGuard.fixPro(oldPath, newPath) == false)
    	{
    		Log.e(TAG, "fixPro error:" + oldPath + ",run copy");
    		newPath = FileUtils.copyFile(oldPath, newPath);
    	}
    	Log.d(TAG, "result=" + newPath);
        // The return is true only when the resulting path is non-empty.
        return !TextUtils.isEmpty(newPath);
    }
	
	/**
	 * Exceptions from the trigger are caught and printed so they do not propagate to the caller;
	 * the trigger runs on the calling thread.
	 */
	private static void performDiagUpdateInMainThread()
	{
		if(environment != null)
		{
			try
			{
				environment.triggerNativeMessagePrepared();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

		}
	}
	

	/**
	 * Forwards the percentage unchanged; does nothing when no environment is set.
	 */
	private static void performDownloadFirmwareUpdateInMainThread(final int percent)
	{

		if(environment != null)
		{
			Log.i(TAG,"vci...."+ percent);
			environment.triggerVCIFirmwareUpgradeProgressChanged(percent);
		}
	}
	
	/**
	 * Same as the firmware variant but fires the zoo progress trigger.
	 */
	private static void performDownloadZooUpdateInMainThread(final int percent)
	{

		if(environment != null)
		{
			Log.i(TAG,"zoo...."+ percent);
			environment.triggerZooFirmwareUpgradeProgressChanged(percent);
		}
	}


	/**
	 * Default 0 equals COMM_TYPE_BT.
	 */
	public static int CURRENT_CONNECT_TYPE = 0;
	/**
	 * Checks in this order: vci.txt under the external root containing exactly "1" returns true
	 * and sets ignoreFirmware; otherwise the environment reports per-serial state. A non-empty
	 * downloadVciPath then forces true whatever came before. Without an environment and without
	 * either override the result is false.
	 */
	private static boolean getDownloadFirmwareState(String serial)
	{
		boolean r = false;
		String path = DiagnosticPackageFileManager.getExternalRoot(ContextHolder.getContext()) + "vci.txt";
		File f = new File(path);
		String isVci = FileUtils.readAllText(f,null);
		// Reset on every call so the flag reflects only the latest check.
		ignoreFirmware = false;
		if(!TextUtils.isEmpty(isVci) && isVci.equals("1"))
		{
			Log.e(TAG,"--------------------getDownloadFirmwareState:外部因素，不用下载固件");
			ignoreFirmware = true;
			r = true;
		}
		
		else if(environment != null)
		{
			r = environment.isVCIFirmwareDownloaded(serial);
		}
		if (!TextUtils.isEmpty(getDownloadVciPath())) {
			Log.d(TAG,"Forcibly downloading firmware.........");
			r = true;
		}
		Log.d(TAG, ">>>>>>>>>getDownloadFirmwareState:" + r);
		return r;
	}

	
	/**
	 * Logs the change, then stores it through the environment; without an environment nothing is
	 * stored.
	 */
	public static void setDownloadFirmwareState(String serialNumber, boolean state)
	{
		Log.d(TAG,"--------------------setDownloadFirmwareState:" + serialNumber + "," + state);
		if(environment != null)
		{
			environment.setVCIFirmwareDownloaded(serialNumber, state);
		}
	}
	
	private static boolean ignoreFirmware = false;
	private static MyExportEnvironment environment;
	
	/**
	 * Returns null when no environment is set.
	 */
	private static String getDynamicLibraryPath()
	{
		String dynamicLibPath = null;
		if(environment != null)
		{
			dynamicLibPath = environment.getExecutablePackageAssembly();
		}

		return dynamicLibPath;
	}

	/**
	 * Default target is <filesDir>/bins/<name>. When a download path is set and the name is one of
	 * the three checked names, the downloaded file is copied to <filesDir>/vci.bin instead. For
	 * example "vci38.bin" then resolves to ".../files/vci.bin". connectState is set to
	 * ERROR_NO_BIN or ERROR_NONE by whether the resulting path is non-empty and exists.
	 */
	private static String copyDataFile(final String binFileName)
	{
		Log.d(TAG,"copyDataFile:" + binFileName);
		String newPath = null;
		if(environment != null)
		{
			newPath = environment.getContext().getFilesDir().getPath()
			         + File.separator + "bins"
			         + File.separator + binFileName;

			if(!TextUtils.isEmpty(getDownloadVciPath()) && checkoldVCI(binFileName)){
				String temp = getDownloadVciPath();
				Log.d(TAG,"Firmware Download address:"+ temp);
				String absolutePath = environment.getContext().getFilesDir().getPath();
				// Guards against a doubled separator before appending "vci.bin".
				if(!absolutePath.endsWith(File.separator))
				{
					absolutePath += File.separator;
				}
				String vciPath = absolutePath+"vci.bin";
				newPath = FileUtils.copyFile(temp,vciPath);
				Log.d(TAG,"copy result Firmware Download address:"+ newPath);

			}

			Log.d(TAG,newPath);
			File f = new File(newPath);
			if(TextUtils.isEmpty(newPath) || !f.exists())
			{
				connectState = ConnectState.ERROR_NO_BIN;
			}
			else
			{
				connectState = ConnectState.ERROR_NONE;
			}
		}
		else
		{
			// No environment means no files directory, so this is reported as a missing bin.
			connectState = ConnectState.ERROR_NO_BIN;
		}
		
		return newPath;
	}

	/**
	 * Exact, case-sensitive match against three fixed names; any other name, including null,
	 * returns false.
	 */
	private static boolean checkoldVCI(String binFileName){
		List<String> list = Arrays.asList("vci38.bin","vci.bin","vci3c.bin");
		return list.contains(binFileName);
	}
	/**
	 * Temp directory from the environment, or null without one.
	 */
	private static String getWritablePath()
	{
		String path = null;
		if(environment != null)
		{
			path = environment.getTempFileDirectory();
		}

		return path;
	}
	
	/**
	 * External storage directory from the environment, or null without one.
	 */
	private static String getDefaultStoragePath()
	{
		String path = null;
		if(environment != null)
		{
			path = environment.getExternalStorageDirectory();
		}

		return path;
	}
	
	public native static void endLog();
	
	public native static String getLogPath();
	public native static String getDiagPath(String mainFirmwareName);
	
	private static void writeConsole(String text)
	{
		Log.i("NativeLevel", text);
	}
	
	/**
	 * Null or empty text is dropped before logging.
	 */
	private static void catchCrash(final String text)
	{
		if(TextUtils.isEmpty(text))
		{
			return;
		}
		
		Log.i("NativeLevel", text);
	}

	
	/**
	 * Exceptions from the completion trigger are printed and not rethrown.
	 */
	public static void onCloseDynamicLibraryComplete()
	{
	    Log.d(TAG, ">>>>>>>>>>>>>onCloseDynamicLibraryComplete");
		if(environment != null)
		{
			try
			{
				environment.triggerCloseDynamicLibraryCompleted();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same condition as copyDataFile, so the version comes from the downloaded file
	 * exactly when that file is the one copied. Otherwise the environment is asked.
	 */
	public static short getVciFileVersion(String binFileName)
	{
		short r = 0;
		if(!TextUtils.isEmpty(getDownloadVciPath()) && checkoldVCI(binFileName)) {
			r = MyExportEnvironment.getVciFirmwareVersionForPath(binFileName,getDownloadVciPath());
		}else
		{
			r = environment.getVciFirmwareVersion(binFileName);
		}
		Log.d(TAG,"download Vci version:"+ r);
		return r;
	}
	/**
	 * Always reads the bundled asset version, ignoring any download path.
	 */
	public static short getVciFileVersionforAssets(String binFileName)
	{
		short r = 0;
		r = MyExportEnvironment.getVciFirmwareVersionForAssets(binFileName);
		return r;
	}
	// Firmware start address, chosen by the low byte of the VCI type; unknown types are looked up in the VCI profile
	private static Pair<Integer, Short> getStartAddressByVciType(final int type)
	{
		// Speed is never changed by any branch, so every result carries 1024.
		int speed = 1024;
		int address = 0x8002000;
		// Only the low byte selects the case: type 0x1A2 becomes 0xA2 = 162, which is not listed
		// and so goes to the default branch.
		int vciType = type & 0xff;
		
		switch (vciType)
		{
		case 34:
		case 56:
		case 60:
		case 131:
		{
			address = 0x8002000;
		}
		break;

		case 58:
		case 62:
		case 64:
		case 74:
		case 75:
		case 124:
		case 129:
		case 130:
		{
			address = 0x8004000;
		}
		break;

		case 120:
		case 122:
		case 126:
		case 132:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		case 142:
		case 144:
		case 145:
		case 146:
		case 147:
		case 148:
		case 150:
		case 152:
		case 154:
		case 156:
		case 157:
		case 158:
		{
			address = 0x8010000;
		}
		break;

		case 133:
		{
			address = 0x8008000;
		}
		break;

		case 161:
		case 163:
		{
			address = 0x10020000;
		}
		break;

		// When the profile is missing or returns -1, connectState becomes ERROR_NO_CONFIG. The
		// initial 0x8002000 address is still returned, so callers must check connectState to tell
		// a lookup failure from a real match.
		default:
           VCIProfile vciProfile = VCIProfileStorage.getVCIProfile();
           if(vciProfile == null)
           {
               connectState = ConnectState.ERROR_NO_CONFIG;
               break;
           }
           
           int vciStartAddress = vciProfile.getVCIStartAddress(vciType);
           if(vciStartAddress == -1)
           {
               connectState = ConnectState.ERROR_NO_CONFIG;
               break;
           }
           
           address = vciStartAddress;
		   break;
		}
		
		return new Pair<Integer, Short>(address, (short) speed);
	}
	
	public native static void startLog(String type);
	public native static void parseCheckAutoErrCode();
	public native static void parseCheckAutoTroubleCode();
	/**
	 * Log tag used by most messages here; writeConsole and catchCrash log under "NativeLevel"
	 * instead.
	 */
	public static String TAG = "MyExport";
	public native static void clearCheckAutoResult();
	public native static String getCheckAutoResult();
	
	public native static boolean shareIsLocked();
	public native static boolean shareSwitchVciSpeed(final int speed);
	public native static boolean shareSwtichCommSpeed(final int speed);
	public native static boolean shareForceDownloadVci(final byte type, final String path);
	/**
	 * Non-empty value forces firmware download in getDownloadFirmwareState and redirects the three
	 * checked bin names in copyDataFile and getVciFileVersion.
	 */
	private static String downloadVciPath;
	public native static boolean shareOpenSmartEnter();
	public native static boolean shareCloseSmartEnter();
	/**
	 * Held only on the Java side through isSmartEnter and setSmartEnter; no native call here reads
	 * or writes it.
	 */
	private static boolean smartEnter = false;

	public native static boolean shareSmartEnterOnce();
	private static native byte[] shareSaveToData();
	private static native void shareRestoreFromData(byte[] buffer);

	static {
		// The "draronex" library is loaded when the class initializes, before any native method
		// declared here can be called.
		System.loadLibrary("draronex");
	}
	/**
	 * Packed result decoded by readVehicleVoltage.
	 */
	private static native int shareReadVehicleVoltage();
	public native static short[] shareReadPinVoltage();
	public native static void feedbackScanResult(String sn, String model, String ver, String vin, long vciType, String loginfo, String outPath);
	
	/**
	 * Public and shared: written by copyDataFile, getStartAddressByVciType and clearConnectState,
	 * and readable by any caller.
	 */
	public static ConnectState connectState = ConnectState.ERROR_NONE;

	public native static void SaveDynamicCallHandle(byte[] value);
	public native static void DeleteDynamicCallHandle(byte[] value);

	/****************************Call Native Function****************************/
	public native static void shareResetPtr();
	public native static void shareTerminate();
	public native static void shareAfterDiagUpdate();
	public native static byte shareGetVciType();
	public native static short shareGetVciVersion();
	public native static int shareGetVciMaxSpeed();
	public native static byte[] shareGetBinary();
	public native static void shareAddBinary(final byte[] value);
	public native static void shareLock();
	public native static void shareUnlock();
	public native static String shareGetTitle();
	public native static void shareSetTitle(final String title);
	public native static int shareShow();
	public native static char shareGetType();
	public native static char shareGetState();
	public native static void shareSetState(final char state);
	public native static char shareGetFlag();
	public native static void shareSetFlag(final char flag);
	public native static char shareGetMark();
	public native static void shareSetMark(final char mark);
	public native static int shareGetFocus();
	public native static void shareSetFocus(final int focus);
	public native static int shareGetIndex();
	public native static void shareSetIndex(final int index);
	public native static int shareGetSel();
	public native static void shareSetSel(final int sel);
	public native static int shareGetCount();
	public native static void shareSetCount(final int count);
	public native static void shareIncCount();
	public native static String shareGetInfo();
	public native static void shareSetInfo(final String info);
	public native static char shareGetButton();
	public native static void shareSetButton(final char button);
	public native static char shareGetChar();
	public native static void shareAddChar(final char value);
	public native static int shareGetWord();
	public native static void shareAddWord(final int value);
	public native static long shareGetDWord();
	public native static void shareAddDWord(final long value);
	public native static float shareGetFloat();
	public native static void shareAddFloat(final float value);
	public native static String shareGetString();

	public native static long shareGetTotal();
	public native static void shareSetTotal(final long total);
}
