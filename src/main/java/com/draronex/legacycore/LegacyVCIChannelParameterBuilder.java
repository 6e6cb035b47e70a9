/*
 * Derives connection parameters for the legacy VCI channels from the device model and the saved
 * settings: a serial path for the tty channel and a Bluetooth MAC for the Bluetooth channel. Both
 * methods return null when no parameter applies, and LegacyVCIDetector then builds no channel.
 */
package com.draronex.legacycore;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;

/**
 * 此类生成各种通讯协议参数
 */
public class LegacyVCIChannelParameterBuilder {

	/**
	 * The result is a device path and a NONE suffix joined by "|", chosen by device series. Wild
	 * devices and any series not listed get null.
	 */
	public static String getTtyParameter(Context context)
    {
        DeviceCompat.DeviceType type = DeviceCompat.getDeviceType(context);
        DeviceCompat.DeviceSerials serials = DeviceCompat.getDeviceSerials(context);

        if ( type == DeviceCompat.DeviceType.Wild){
            return null;
        }

        if ( serials == DeviceCompat.DeviceSerials.H6Serials){
            return "/dev/ttyS1|NONE";
        }

        if ( serials == DeviceCompat.DeviceSerials.H6ProSerials){
            return "/dev/ttyS2|NONE";
        }

        if ( serials == DeviceCompat.DeviceSerials.PS70Serials || serials == DeviceCompat.DeviceSerials.PS80Serials || serials == DeviceCompat.DeviceSerials.PS90Serials || serials == DeviceCompat.DeviceSerials.H6SmallSerials){
            return "/dev/ttyS3|NONE";
        }

        return null;
	}

	public static String getBluetoothParameter(Context context,ApplicationSettings settings)
	{
        // Candidates are tried in order: the last used device, then the first favourite.
        UserProfile.FavouriteBluetoothDevice[] list = settings.getUserProfile().getFavouriteBluetoothDevices();
		UserProfile.FavouriteBluetoothDevice bd = settings.getUserProfile().getLastBluetoothDevice();
		if (bd == null && list != null && list.length>0)
		{
			bd = list[0];
		}

		// Classic mode: with no saved candidate, the single bonded device is used, but only when
		// exactly one is bonded. The MAC is returned only if that device is currently bonded and
		// reports a non-empty name.
		if(!settings.getModelProfile().getBleVCI()){
            if (bd == null)
            {
                ArrayList<BluetoothDevice> arr = BluetoothManager.findAllBoundDevices();
                if (arr != null && arr.size()==1)
                {
                    bd = new UserProfile.FavouriteBluetoothDevice();
                    bd.setMac(arr.get(0).getAddress());
                    bd.setName(arr.get(0).getName());
                }
            }

            if (bd != null && !TextUtils.isEmpty(bd.getMac()))
            {
                BluetoothDevice dv = BluetoothManager.findBoundDeviceByMac(bd.getMac());
                if (dv != null && !TextUtils.isEmpty(dv.getName()))
                {
                    return bd.getMac();
                }
            }
            return null;
        }else{
            // BLE mode reverses the bond check. A bonded MAC gives null, and a saved device that
            // is not bonded has its MAC returned for connecting; with no saved candidate the
            // result is null.
            if (bd!=null) {
                BluetoothDevice dv = BluetoothManager.findBoundDeviceByMac(bd.getMac());
                if (dv != null) {
                    return null;
                }else{
                    Log.e("getBluetoothParameter","开始连接蓝牙->"+bd.getName()+":"+bd.getMac());
                    return bd.getMac();
                }
            }
        }

        return null;
	}
}
