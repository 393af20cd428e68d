/*
 * Each getter checks for a null object and a present key, then calls the matching fastjson getter
 * inside a try. It prints any exception and returns a fixed fallback instead.
 */
package com.beltatra.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * 读取 JSON 字段，缺失或出错时返回默认值
 */
final public class JsonUtils {
    /**
     * A key that maps to JSON null also returns null, because fastjson's getString yields null for
     * it.
     */
    public static String getJsonString(JSONObject messageContent, String key) {
        try {
            if(messageContent != null && messageContent.containsKey(key)) {
                return messageContent.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getLong returns a boxed Long. When the key maps to null, unboxing throws, and the catch
     * turns that into 0.
     */
    public static long getJsonLong(JSONObject messageContent, String key) {
        try {
            if(messageContent != null && messageContent.containsKey(key)) {
                return messageContent.getLong(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * getIntValue maps a null value to 0 by itself. A non-numeric string throws, and the catch
     * turns that into 0.
     */
    public static int getJsonInt(JSONObject messageContent, String key) {
        try {
            if(messageContent != null && messageContent.containsKey(key)) {
                return messageContent.getIntValue(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A null value fails when the Boolean is unboxed, which ends in the false fallback.
     */
    private static boolean getJsonBoolean(JSONObject messageContent, String key) {
        try {
            if(messageContent != null && messageContent.containsKey(key)) {
                return messageContent.getBoolean(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the array's elements as raw objects into a new untyped list, so nested objects stay
     * JSONObject instances. An absent key returns null, not an empty list. A key whose value is
     * not an array throws inside the try and also returns null.
     */
    private static ArrayList getJsonList(JSONObject messageContent, String key) {
        try {
            if(messageContent != null && messageContent.containsKey(key)) {
                ArrayList appList = new ArrayList();

                JSONArray jsonArray = messageContent.getJSONArray(key);

                for(int i=0; i<jsonArray.size(); i++){
                    Object jsonString = jsonArray.get(i);
                    appList.add(jsonString);
                }
                return appList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
