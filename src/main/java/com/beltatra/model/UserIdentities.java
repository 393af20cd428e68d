/*
 * Holds a user's identity codes as a list of integers, created empty or from a JSON array, and
 * answers whether a given code such as IDENTITY_TEACHER is present.
 */
package com.beltatra.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class UserIdentities implements Serializable {
    public static int IDENTITY_TEACHER = 1;
    public static int IDENTITY_PARENT = 2;
    public static int IDENTITY_STUDENT = 3;

    private static final long serialVersionUID = 1L;
    private List<Integer> identities;

    public UserIdentities() {
    }

    public final List<Integer> getIdentities() {
        if (identities == null)
            identities = new ArrayList<Integer>();

        return identities;
    }

    public UserIdentities(JSONArray values) {
        // The list is sized to the array length. An element whose conversion throws JSONException
        // is printed and skipped, so the list can end up shorter than the array.
        identities = new ArrayList<Integer>(values.size());

        for (int i = 0; i < values.size(); i ++) {
            try {
                identities.add(values.getIntValue(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断用户是否有身份
     *
     * @param identity
     *            身份
     */
    public final boolean containsIdentity(int identity) {
        // Returns false while the list has never been created, without creating it as
        // getIdentities would. The int is boxed, so contains compares by value.
        return ((identities != null) && identities.contains(identity));
    }
}
