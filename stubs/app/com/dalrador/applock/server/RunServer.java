// Stand-in for the app-lock module's service, which is not available here; it does nothing.
package com.dalrador.applock.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RunServer extends Service {

	public static boolean LOCK_NOW = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
