/*
 * Stand-in for the Baidu location SDK (a device service that can't be had here). The device
 * stands at the address in `here`; once started, the client hands it to its registered listeners
 * on the main thread, at once on requestLocation and then every scan span.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	/** Where this device is. */
	public static BDLocation here = new BDLocation("北京市", "北京市", "海淀区");

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) return;
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(here);
			}
			if (option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void requestLocation() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}
}
