package com.draronex.xsettings.common;

import android.app.admin.DeviceAdminReceiver;

// AdminReceiver必须是非抽象类。
// 编写自定义设备管理类,继承自DeviceAdminReceiver
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
