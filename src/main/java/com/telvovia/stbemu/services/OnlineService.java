package com.telvovia.stbemu.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.online.OnlineChecker;

/**
 * Started with each start of the main activity: when the network is up it stores the current time
 * under AppConfig.ONLINE_TIMESTAMP in the global preferences, then stops.
 */
public class OnlineService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (OnlineChecker.isOnline(this)) {
			AppConfig.getInstance().getPreferences().edit()
					.putLong(AppConfig.ONLINE_TIMESTAMP, System.currentTimeMillis())
					.apply();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
