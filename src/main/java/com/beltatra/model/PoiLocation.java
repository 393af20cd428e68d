/*
 * Location record with city, place name, address and latitude/longitude, parsed from a JSON string
 * and formatted for display. The name and address getters never return null: the name falls back
 * to the address, and a null address becomes "".
 */
package com.beltatra.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class PoiLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Combines the raw name and address fields. Both present gives e.g. "Station(Main St)", only
     * one gives that one alone, and neither gives "".
     */
    public String getDisplayAddress() {
        String displayAddress = "";
        if (name != null && name.length() > 0) {
            displayAddress += name;
        }
        if (address != null && address.length() > 0) {
            if (displayAddress.length() > 0) {
                displayAddress += "(" + address + ")";
            } else {
                displayAddress += address;
            }
        }
        return displayAddress;
    }

    private String address;

    public String getAddress() {
        // Replaces a null address with "" in the field itself, so later reads also see "".
        if (address == null) {
            address = "";
        }
        return address;
    }

    private String name;

    public String getName() {
        // A null or empty name falls back to the address, which may itself be "".
        if (TextUtils.isEmpty(name)) {
            return getAddress();
        }
        return name;
    }

    private String city;
    private double baiduLat;
    private double baiduLng;

    public String getCity() {
        return city;
    }

    public double getBaiduLat() {
        return baiduLat;
    }

    public double getBaiduLng() {
        return baiduLng;
    }

    public void setBaiduLat(double baiduLat) {
        this.baiduLat = baiduLat;
    }

    public void setBaiduLng(double baiduLng) {
        this.baiduLng = baiduLng;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    /**
     * Reads the keys "City", "Name", "Address", "Lat" and "Lng"; a missing string key becomes ""
     * and a missing coordinate becomes 0. Input that fastjson parses to null returns a blank
     * instance. A JSONException is printed, and the instance keeps whatever fields were set before
     * it.
     */
    public static PoiLocation fromJSONObject(final String value) {
        PoiLocation poiLocation = new PoiLocation();
        try {
            JSONObject locationObj = JSON.parseObject(value);
            if (locationObj == null) {
                return poiLocation;
            }
            poiLocation.city = locationObj.containsKey("City")? locationObj.getString("City"):"";
            poiLocation.name = locationObj.containsKey("Name") ? locationObj.getString("Name") : "";
            poiLocation.address =locationObj.containsKey("Address") ?  locationObj.getString("Address") : "";
            poiLocation.baiduLat = locationObj.containsKey("Lat") ?  locationObj.getDoubleValue("Lat") : 0;
            poiLocation.baiduLng = locationObj.containsKey("Lng") ? locationObj.getDoubleValue("Lng") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return poiLocation;
    }

}
