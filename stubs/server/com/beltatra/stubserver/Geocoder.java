// Part of the stand-in for the program's own server: reverse geocoding, in the JSON shape of the map web service, from the places seeded in seed.json.
package com.beltatra.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The caller holds the store's lock. */
final class Geocoder {

    private Geocoder() {
    }

    /**
     * GET /geocoder?location=lat,lng[&radius=metres]: status 0 with the address of the nearest
     * place and, as POIs, the places within the radius (1000 m), nearest first; status 2 when the
     * location is missing or no place is known.
     */
    static JSONObject reverse(Store store, Map<String, String> q) {
        String[] parts = q.getOrDefault("location", "").split(",");
        List<JSONObject> places = Store.objects(store.places);
        if (parts.length != 2 || places.isEmpty()) return new JSONObject().fluentPut("status", 2).fluentPut("message", "Parameter Invalid");
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(parts[0]);
            lng = Double.parseDouble(parts[1]);
            radius = Double.parseDouble(q.getOrDefault("radius", "1000"));
        } catch (NumberFormatException e) {
            return new JSONObject().fluentPut("status", 2).fluentPut("message", "Parameter Invalid");
        }
        places.sort(Comparator.comparingDouble(p -> metres(lat, lng, p)));
        JSONObject near = places.get(0);
        JSONArray pois = new JSONArray();
        for (JSONObject p : places) {
            double d = metres(lat, lng, p);
            if (d > radius) break;
            pois.add(new JSONObject().fluentPut("name", p.getString("Name")).fluentPut("addr", address(p))
                    .fluentPut("distance", String.valueOf(Math.round(d)))
                    .fluentPut("point", new JSONObject().fluentPut("x", p.getDoubleValue("Lng")).fluentPut("y", p.getDoubleValue("Lat"))));
        }
        JSONObject component = new JSONObject().fluentPut("country", "中国").fluentPut("province", near.getString("Province"))
                .fluentPut("city", near.getString("City")).fluentPut("district", near.getString("District"))
                .fluentPut("street", near.getString("Street")).fluentPut("street_number", near.getString("Number"));
        JSONObject result = new JSONObject().fluentPut("location", new JSONObject().fluentPut("lng", lng).fluentPut("lat", lat))
                .fluentPut("formatted_address", address(near)).fluentPut("addressComponent", component).fluentPut("pois", pois);
        return new JSONObject().fluentPut("status", 0).fluentPut("result", result);
    }

    /** The full address: province (when it is not also the city), city, district, street and number. */
    private static String address(JSONObject p) {
        String province = p.getString("Province"), city = p.getString("City");
        return (province.equals(city) ? "" : province) + city + p.getString("District") + p.getString("Street") + p.getString("Number");
    }

    /** Great-circle distance in metres from lat,lng to a place. */
    private static double metres(double lat, double lng, JSONObject p) {
        double la = Math.toRadians(p.getDoubleValue("Lat") - lat), lo = Math.toRadians(p.getDoubleValue("Lng") - lng);
        double h = Math.pow(Math.sin(la / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.getDoubleValue("Lat"))) * Math.pow(Math.sin(lo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
