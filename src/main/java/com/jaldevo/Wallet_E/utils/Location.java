package com.jaldevo.Wallet_E.utils;

import java.io.Serializable;

/**
 * Where a transaction took place, as the latitude and longitude strings that BTController sets.
 */
public class Location implements Serializable {

	private String lat;
	private String lng;

	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
}
