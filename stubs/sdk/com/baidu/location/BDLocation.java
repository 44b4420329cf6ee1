/*
 * Stand-in for the Baidu location SDK (a device service that can't be had here): a located
 * address.
 */
package com.baidu.location;

public class BDLocation {

	private final String province, city, district;

	public BDLocation(String province, String city, String district) {
		this.province = province;
		this.city = city;
		this.district = district;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
