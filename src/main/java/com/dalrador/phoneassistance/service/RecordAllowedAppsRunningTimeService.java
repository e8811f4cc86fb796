package com.dalrador.phoneassistance.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Plain stand-in: the service recording apps' running time lies outside this project; this one does nothing.
public class RecordAllowedAppsRunningTimeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
