/*
 * Collects account details around two maps: bound login types, each mapped to its own copy of
 * extra values, and string extras. Binding a type again replaces its extras but keeps its place in
 * the order, while removing it and adding it back moves it to the end. The getters return the live
 * maps and key view, so caller changes act on this object. Plain fields start false, null or 0
 * until set.
 */
package com.galnotra.sdk.base.model;

import android.os.Bundle;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Account details the server reports at login and bind time: the bound login types (each with its
 * own extra values, e.g. "bound_id"), the bound email/phone, identity and registration state, and
 * free-form user extras. Belongs to a {@link User}.
 */
public class UserInfo implements Serializable {

    /**
     * Iteration follows first-bind order; keys compare by LoginType equality. Serializing requires
     * every stored LoginType to be serializable; the extras copies made here are HashMaps.
     */
    private final LinkedHashMap<LoginType, Map<String, String>> boundInfo = new LinkedHashMap<>();
    /**
     * Values are strings; Bundle values are converted with String.valueOf.
     */
    private final HashMap<String, String> userExtra = new HashMap<>();

    private boolean newReg;
    private boolean hasPass;
    private boolean identified;
    private boolean abusePrevented;
    private String ip;
    private String open_id;
    private String lilithId;
    private String bindEmail;
    private String bindPhone;
    private String associateEmail;
    private String associatePhone;
    private String bindFaceBookName;
    private String bindGoogleName;
    private String userRegion;
    private int restPoint;

    public void addBoundLoginType(LoginType loginType) {
        // Binds with empty extras rather than null, so values added through these methods are
        // never null.
        addBoundLoginType(loginType, null);
    }

    /**
     * Records loginType as bound. The extra values are copied; null means none.
     */
    public void addBoundLoginType(LoginType loginType, Map<String, String> extra) {
        if (loginType == null) {
            return;
        }
        // Copying keeps later changes to the caller's map out, e.g. binding with {"bound_id":"7"}
        // and then clearing that map still keeps "7".
        HashMap<String, String> values = new HashMap<>();
        if (extra != null) {
            values.putAll(extra);
        }
        // Putting an existing key replaces its extras but keeps its position in the order.
        boundInfo.put(loginType, values);
    }

    public void addBoundLoginTypes(Map<LoginType, Map<String, String>> bindInfos) {
        if (bindInfos == null) {
            return;
        }
        // Each entry goes through the single-type method, so null keys are skipped and values
        // copied; the order of bindInfos sets the order of newly added types.
        for (Map.Entry<LoginType, Map<String, String>> entry : bindInfos.entrySet()) {
            addBoundLoginType(entry.getKey(), entry.getValue());
        }
    }

    public void removeBoundLoginType(LoginType loginType) {
        // Removing a type that is not bound does nothing.
        boundInfo.remove(loginType);
    }

    public Map<LoginType, Map<String, String>> getBoundInfoMap() {
        return boundInfo;
    }

    public Collection<LoginType> getBoundLoginTypes() {
        // A live view: removing from it unbinds the type, and it does not support adding.
        return boundInfo.keySet();
    }

    /**
     * Whether the account is bound to any login type, i.e. it is more than a guest account.
     */
    public boolean aboradHasBindAnyOne() {
        // True after any successful add, even with empty extras; false for a new object or once
        // every type is removed.
        return !boundInfo.isEmpty();
    }

    /**
     * Adds the bundle's values as strings; a null bundle adds nothing.
     */
    public void putUserExtra(Bundle extra) {
        if (extra == null) {
            return;
        }
        for (String key : extra.keySet()) {
            // Any value type becomes text, e.g. an int 5 becomes "5"; a null value is skipped and
            // leaves any earlier value for that key in place.
            Object value = extra.get(key);
            if (value != null) {
                userExtra.put(key, String.valueOf(value));
            }
        }
    }

    public void putUserExtra(Map<String, String> extra) {
        if (extra != null) {
            // Unlike the Bundle version, null values in the map are stored as null; existing keys
            // are overwritten.
            userExtra.putAll(extra);
        }
    }

    public Map<String, String> getUserExtra() {
        // The live map, so callers' edits change this object.
        return userExtra;
    }

    public boolean isNewReg() {
        return newReg;
    }

    public void setNewReg(boolean newReg) {
        this.newReg = newReg;
    }

    public boolean isHasPass() {
        return hasPass;
    }

    public void setHasPass(boolean hasPass) {
        this.hasPass = hasPass;
    }

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public void setAbusePrevented(boolean abusePrevented) {
        this.abusePrevented = abusePrevented;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOpen_id() {
        return open_id;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public String getLilithId() {
        return lilithId;
    }

    public void setLilithId(String lilithId) {
        this.lilithId = lilithId;
    }

    public String getBindEmail() {
        return bindEmail;
    }

    public void setBindEmail(String bindEmail) {
        this.bindEmail = bindEmail;
    }

    public String getBindPhone() {
        return bindPhone;
    }

    public void setBindPhone(String bindPhone) {
        this.bindPhone = bindPhone;
    }

    public String getAssociateEmail() {
        return associateEmail;
    }

    public void setAssociateEmail(String associateEmail) {
        this.associateEmail = associateEmail;
    }

    public String getAssociatePhone() {
        return associatePhone;
    }

    public void setAssociatePhone(String associatePhone) {
        this.associatePhone = associatePhone;
    }

    public void setBindFaceBookName(String bindFaceBookName) {
        this.bindFaceBookName = bindFaceBookName;
    }

    public void setBindGoogleName(String bindGoogleName) {
        this.bindGoogleName = bindGoogleName;
    }

    public void setUserRegion(String userRegion) {
        this.userRegion = userRegion;
    }

    public void setRestPoint(int restPoint) {
        this.restPoint = restPoint;
    }

    @Override
    public String toString() {
        // Prints only the bound types, not their extras.
        return "UserInfo{boundLoginTypes=" + boundInfo.keySet() + ", newReg=" + newReg + ", hasPass=" + hasPass
                + ", identified=" + identified + ", abusePrevented=" + abusePrevented + ", ip=" + ip
                + ", open_id=" + open_id + ", lilithId=" + lilithId + ", bindEmail=" + bindEmail
                + ", bindPhone=" + bindPhone + ", associateEmail=" + associateEmail + ", associatePhone=" + associatePhone
                + ", bindFaceBookName=" + bindFaceBookName + ", bindGoogleName=" + bindGoogleName
                + ", userRegion=" + userRegion + ", restPoint=" + restPoint + ", userExtra=" + userExtra + "}";
    }
}
