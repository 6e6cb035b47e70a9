/*
 * Reads the first SSID= line of an access-point info file under /proc and returns the text after
 * its single dash. It returns an empty string when the file is missing or unreadable, or when the
 * line does not fit.
 */
package com.draronex.diagnostic.fwcom.socket;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BocshFileUtils {
	
	private static final String TAG = "BocshFileUtils";
	
	public static String readLocalSerialNo(){
		String tempStr = "", SSID = "";
		File file = new File( "/proc/net/rtl8188eu/wlan1/ap_info");
		String[] temp = null;
		if(file.exists()){
			try{
				InputStream is = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);
				// Stops at the first matching line.
				while((tempStr = reader.readLine()) != null){
					if(tempStr.startsWith("SSID=")){
						SSID = tempStr;
						break;
					}
				}
				reader.close();
				isr.close();
				is.close();
				// the serial number follows the "-" in the SSID line
				if(!TextUtils.isEmpty(SSID) && SSID.contains("-")){
					temp = SSID.split("-");
					// Exactly one dash is required: SSID=ABC-12345 yields 12345, while SSID=A-B-C
					// yields an empty string.
					if(temp != null && temp.length==2){
						Log.d(TAG, "当前的热点序列号:"+temp[1]);
						return temp[1];
					}
				}
				return "";
			}catch(FileNotFoundException e){
				Log.d("TestFile", "The File doesn't not exist.");
			}catch(IOException e){
				Log.d("TestFile", e.getMessage());
			}
		}
		return "";
	}
	
}
