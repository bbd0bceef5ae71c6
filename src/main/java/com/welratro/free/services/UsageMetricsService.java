package com.welratro.free.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.UsageMetrics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that posts usage metrics on a timer and saves the tracked duration when it is
 * destroyed.
 */
public class UsageMetricsService extends Service {
	
	static final String TAG = "UsageMetricsService";
	
	private Timer usageMetricsTimer;
	
	private UsageMetrics usageMetrics;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.v(TAG, "UsageMetricsService Created");
		this.usageMetricsTimer = new Timer("usageMetricsTimer");
		super.onCreate();		
	}

	@Override
	public void onDestroy() {
		// Stop the posts, then save
		usageMetricsTimer.cancel();
		usageMetrics.persistDuration();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final ApplicationController applicationController = (ApplicationController)getApplicationContext();
		this.usageMetrics = applicationController.usageMetrics;
		// Periodically posts the usage metrics
		final TimerTask doRefresh = new TimerTask() {
			@Override
			public void run() {
				usageMetrics.postUpdate();				
			}
		};					
		// A new timer is created on every start command, after the previous one is cancelled. The
		// property is read as whole minutes, so 15 gives 15 * 60 * 1000 = 900000 ms between posts,
		// and the first post runs at once.
		usageMetricsTimer.cancel();
		usageMetricsTimer = new Timer("usageMetricsTimer");
		
		long minutes = Long.parseLong(applicationController.getProperty("welratro.usagemetrics.update.interval"));
		usageMetricsTimer.scheduleAtFixedRate(doRefresh, 0, minutes * 60 * 1000);
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
