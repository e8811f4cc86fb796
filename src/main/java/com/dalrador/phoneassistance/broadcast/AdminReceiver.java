package com.dalrador.phoneassistance.broadcast;

import android.app.admin.DeviceAdminReceiver;

// 设备管理器，用于锁屏
public class AdminReceiver extends DeviceAdminReceiver {
}
