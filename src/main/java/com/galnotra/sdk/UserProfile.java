/*
 * Gson data model for the user record returned by the server. Each field is bound to a JSON key
 * through @SerializedName, and the nested Binding, Identity and ChargeLimit types map nested
 * objects. The getters and setters are plain field accessors with no checks or copies. Boxed
 * fields stay null when their key is absent, while the primitive long fields stay 0.
 */
package com.galnotra.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserProfile {

    /**
     * Boxed, so a missing "is_reg" key leaves it null, and unboxing isReg() in a condition would
     * then throw NullPointerException.
     */
    @SerializedName("is_reg")
    public Boolean isReg;
    /**
     * Primitive, so a missing key leaves 0, which can't be told apart from a real 0.
     */
    @SerializedName("app_uid")
    public long appUid;
    @SerializedName("uid")
    public long uid;
    @SerializedName("app_token")
    public String appToken;
    /**
     * Stored as Integer, so the JSON value must fit in an int.
     */
    @SerializedName("svr_time")
    public Integer svrTime;
    @SerializedName("rest_points")
    public Integer restPoints;
    @SerializedName("ip")
    public String ip;
    @SerializedName("access_token")
    public String accessToken;
    /**
     * Holds plain integers, unlike lilithBindings, whose entries carry both an id and a type.
     */
    @SerializedName("bindings")
    public List<Integer> bindings;
    @SerializedName("wx_nickname")
    public String wxNickname;
    @SerializedName("wb_nickname")
    public String wbNickname;
    @SerializedName("qq_nickname")
    public String qqNickname;
    @SerializedName("region")
    public String region;

    /**
     * Null when the response has no "charge_limit" object.
     */
    @SerializedName("charge_limit")
    public ChargeLimit chargeLimit;
    @SerializedName("open_id")
    public String openId;
    @SerializedName("lilith_bindings")
    public List<Binding> lilithBindings;
    @SerializedName("identity")
    public Identity identity;

    @SerializedName("phone")
    public String phone;

    @SerializedName("email")
    public String email;

    /**
     * May return null, as noted on the field.
     */
    public Boolean isReg() {
        return isReg;
    }

    public void setReg(Boolean reg) {
        isReg = reg;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public long getAppUid() {
        return appUid;
    }

    public void setAppUid(long appUid) {
        this.appUid = appUid;
    }

    public Integer getSvrTime() {
        return svrTime;
    }

    public void setSvrTime(Integer svrTime) {
        this.svrTime = svrTime;
    }

    public Integer getRestPoints() {
        return restPoints;
    }

    public void setRestPoints(Integer restPoints) {
        this.restPoints = restPoints;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Returns the stored list itself, so changes made through it change this profile.
     */
    public List<Integer> getBindings() {
        return bindings;
    }

    /**
     * Keeps the caller's list reference and does not copy it.
     */
    public void setBindings(List<Integer> bindings) {
        this.bindings = bindings;
    }

    public String getWxNickname() {
        return wxNickname;
    }

    public void setWxNickname(String wxNickname) {
        this.wxNickname = wxNickname;
    }

    public String getWbNickname() {
        return wbNickname;
    }

    public void setWbNickname(String wbNickname) {
        this.wbNickname = wbNickname;
    }

    public String getQqNickname() {
        return qqNickname;
    }

    public void setQqNickname(String qqNickname) {
        this.qqNickname = qqNickname;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }


    public ChargeLimit getChargeLimit() {
        return chargeLimit;
    }

    public void setChargeLimit(ChargeLimit chargeLimit) {
        this.chargeLimit = chargeLimit;
    }

    /**
     * Filled from "uid" independently of appUid, which comes from "app_uid".
     */
    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Like getBindings, this returns the live list and may be null.
     */
    public List<Binding> getLilithBindings() {
        return lilithBindings;
    }

    public void setLilithBindings(List<Binding> lilithBindings) {
        this.lilithBindings = lilithBindings;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * One entry of "lilith_bindings": a string id with an Integer type that is null when the key
     * is missing.
     */
    public static class Binding {

        @SerializedName("id")
        public String id;
        @SerializedName("type")
        public Integer type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

    }

    /**
     * Both flags are boxed and stay null when their keys are absent, so callers must handle three
     * states.
     */
    public static class Identity {

        @SerializedName("is_adult")
        public Boolean adult;
        @SerializedName("is_rn")
        public Boolean rn;

        /**
         * Unboxing a null result throws NullPointerException; Boolean.TRUE.equals(isAdult()) gives
         * false instead.
         */
        public Boolean isAdult() {
            return adult;
        }

        public void setAdult(Boolean adult) {
            this.adult = adult;
        }

        public Boolean isRn() {
            return rn;
        }

        public void setRn(Boolean rn) {
            this.rn = rn;
        }
    }

    /**
     * "is_safe" is read as an Integer rather than a Boolean, so the JSON must hold a number there,
     * not true or false.
     */
    public static class ChargeLimit {

        @SerializedName("is_safe")
        public Integer safe;
        @SerializedName("limit_devices")
        public Integer limitDevices;

        public Integer getSafe() {
            return safe;
        }

        public void setSafe(Integer safe) {
            this.safe = safe;
        }

        /**
         * Null when "limit_devices" is absent.
         */
        public Integer getLimitDevices() {
            return limitDevices;
        }

        public void setLimitDevices(Integer limitDevices) {
            this.limitDevices = limitDevices;
        }

    }
}
