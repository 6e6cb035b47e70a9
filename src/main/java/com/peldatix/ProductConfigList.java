/*
 * Holds a fixed list of process names that decides which running processes closeOtherProcess may
 * kill. The list is a static field filled once by the static initialiser, and the lazily created
 * singleton's methods all read or change that same list. getProductConfigList hands out the live
 * list, and reset empties it for every caller, after which isExistsProcess returns false for any
 * name and closeOtherProcess kills nothing.
 */
package com.peldatix;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ProductConfigList {

	public static final String E2ID = "com.peldatix.E2";
	public static final String ECUFLASHID = "com.peldatix.ECUFLASH";
	public static final String A30UKID = "com.ralmezo.A30UK";
	public static final String D7ID = "com.ralmezo.D7";
	public static final String H6ID = "com.ralmezo.H6";
	public static final String H6DID = "com.ralmezo.H6D";
	public static final String H6DPROID = "com.ralmezo.H6DPRO";
	public static final String OVERSEAID = "com.oversea.diagnosis";
	public static final String SCANTECHID = "com.ralmezo.Scantech";
	public static final String H6PROID = "com.ralmezo.H6PRO";
	public static final String H6PROMasterID = "com.ralmezo.H6PROMaster";
	public static final String H6DPHONEID = "com.ralmezo.H6DPHONE";
	/**
	 * DIAGNOSISID and PS80PROID hold the same string, so that name is added twice; contains gives
	 * the same answer either way.
	 */
	public static final String DIAGNOSISID = "com.peldatix";
	public static final String PS80PROID = "com.peldatix";
	public static final String i80PROID = "com.ralmezo.i80PRO";
	public static final String ASD60ID = "com.ralmezo.ASD60";
	public static final String KT800DLITEID = "com.ralmezo.KT800DLITE";
 	private static final List<String> productConfigLists = new ArrayList<String>();
	private static ProductConfigList productConfigList;
	static {
		productConfigLists.add(A30UKID);
		productConfigLists.add(D7ID);
		productConfigLists.add(H6ID);

		productConfigLists.add(OVERSEAID);
		productConfigLists.add(SCANTECHID);
		productConfigLists.add(H6DID);
		productConfigLists.add(H6DPROID);
		productConfigLists.add(H6PROID);
		productConfigLists.add(H6PROMasterID);
		productConfigLists.add(H6DPHONEID);
		productConfigLists.add(DIAGNOSISID);
		productConfigLists.add(PS80PROID);
		productConfigLists.add(i80PROID);
		productConfigLists.add(ASD60ID);
		productConfigLists.add(ECUFLASHID);
		productConfigLists.add(KT800DLITEID);
		productConfigLists.add(E2ID);
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static ProductConfigList getInstance() {
		if (productConfigList == null) {
			synchronized (ProductConfigList.class) {
				if (productConfigList == null) {
					productConfigList = new ProductConfigList();
				}
			}
		}
		return productConfigList;
	}

	public List<String> getProductConfigList() {
		return productConfigLists;
	}

	public boolean isExistsProcess(String processName) {
		return productConfigLists.contains(processName);
	}

	public void reset(){
		productConfigLists.clear();
	}

	/**
	 * 关闭列表中不在前台的其他进程
	 */
	public void closeOtherProcess(Context mContext){
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
		// A process is skipped when its importance is exactly IMPORTANCE_FOREGROUND or its name is
		// not in the list. Every other match is first passed to killBackgroundProcesses and then
		// to killProcess by pid, each in its own try so one failure does not stop the other call
		// or the loop.
		for (ActivityManager.RunningAppProcessInfo info : infoList) {
			boolean isForeground = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			Log.i("closeOtherProcess", ">>>>>>"+info.processName+",pid:"+info.pid+" is runing :"+isForeground);
			if(!isForeground && getInstance().isExistsProcess(info.processName) ){
				try {
					// 清理后台相同名字的进程
					am.killBackgroundProcesses(info.processName);
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					android.os.Process.killProcess(info.pid);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

}
