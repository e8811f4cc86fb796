/*
 * Turns location fixes into SMS. startBDLocation subscribes a listener to the best enabled
 * provider. Each fix's latitude and longitude are formatted into a string resource and passed to
 * HelpManager for the stored SOS numbers, but only while StatusManager reports location type 2 or
 * 3. getInstances gives a shared instance, but the implicit public constructor lets other code
 * hold its own.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.util.ClientExitApplication;

// 求援时的定位，定位结果以短信发送给求助号码
public class BDLocationManager {
	private static BDLocationManager mInstance;
	private LocationManager mLocationManager;

	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			int type = StatusManager.getInstance().getBDLocationType();
			// Any other type, including the default 0, drops the fix without sending anything.
			if (type == 2 || type == 3) {
				HelpManager.getInstances().sendMessageToSosNumbers(ClientExitApplication.getInstance()
						.getString(R.string.text_location_sms, String.valueOf(location.getLatitude()),
								String.valueOf(location.getLongitude())));
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public static synchronized BDLocationManager getInstances() {
		if (mInstance == null) {
			mInstance = new BDLocationManager();
		}
		return mInstance;
	}

	public void startBDLocation() {
		// Removing the previous registration first keeps repeated starts from stacking listeners.
		stopBDLocation();
		mLocationManager = (LocationManager) ClientExitApplication.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		String provider = mLocationManager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			// Fixes arrive at most every 60 seconds with no minimum distance, delivered on the
			// main thread.
			mLocationManager.requestLocationUpdates(provider, 60000, 0, mLocationListener,
					Looper.getMainLooper());
		}
	}

	public void stopBDLocation() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
	}
}
