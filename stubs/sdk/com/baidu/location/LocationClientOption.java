/*
 * Stand-in for the Baidu location SDK (a device service that can't be had here): the options
 * are kept; only the scan span changes what the stand-in does.
 */
package com.baidu.location;

public class LocationClientOption {

	int scanSpan = 0;

	public void setOpenGps(boolean openGps) {
	}

	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
	}

	public void setPriority(int priority) {
	}
}
