/*
 * Holds the in-process login state shared across threads. The user, platform login info and role
 * sit in volatile fields, so a value set on one thread is seen by readers on others. String values
 * live in a ConcurrentHashMap. The setters replace values without checks, and null is allowed for
 * all three objects.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户管理器（管理器 0）：保存当前登录用户、其平台登录信息、当前角色，以及激活码、支付回调地址等临时键值。
 */
public class UserManager extends AbstractInvocable {

    private volatile User currentUser;
    private volatile PlatformLoginInfo platformLoginInfo;
    private volatile RoleInfo currentRole;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why each accessor below screens out
     * nulls first.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        this.currentUser = user;
    }

    public PlatformLoginInfo getPlatformLoginInfo() {
        return platformLoginInfo;
    }

    public void setPlatformLoginInfo(PlatformLoginInfo info) {
        this.platformLoginInfo = info;
    }

    public RoleInfo getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(RoleInfo roleInfo) {
        this.currentRole = roleInfo;
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        // A null key is a no-op rather than an exception.
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        return key == null ? null : values.get(key);
    }

    public boolean contains(String key) {
        return key != null && values.containsKey(key);
    }

    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }

    /**
     * There is nothing to set up; all state starts empty.
     */
    @Override
    public void onCreate() {
    }

    /**
     * Logs the user out of this process: the user, login info, role and stored values are cleared.
     */
    @Override
    public void onDestroy() {
        currentUser = null;
        platformLoginInfo = null;
        currentRole = null;
        values.clear();
    }
}
