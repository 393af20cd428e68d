package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A picked place. latitude and longitude are the map's own (Baidu) coordinates.
 */
public final class GeoLocation {
	public String name;
	public String address;
	public String city;
	public double latitude;
	public double longitude;

	public GeoLocation() {
	}

	public GeoLocation(JSONObject json) {
		name = json.getString("name");
		address = json.getString("address");
		city = json.getString("city");
		latitude = json.getDoubleValue("latitude");
		longitude = json.getDoubleValue("longitude");
	}

	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("address", address);
		json.put("city", city);
		json.put("latitude", latitude);
		json.put("longitude", longitude);
		return json;
	}

	/**
	 * The JSON text sent as the geo parameter of /news/put.
	 */
	public final String encode() {
		return toJson().toJSONString();
	}

	/**
	 * The place name, or the address when the place has no name.
	 */
	public final String getDescription() {
		if (name != null && name.length() > 0) {
			return name;
		}
		return getAddress();
	}

	/**
	 * The address, or the city when there is none; never null.
	 */
	public final String getAddress() {
		if (address != null && address.length() > 0) {
			return address;
		}
		return city == null ? "" : city;
	}
}
