/*
 * Holds a role id and a server id exactly as given; the server id becomes a number only when asked
 * for, for reporting.
 */
package com.galnotra.sdk.base.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The game role the player is on (role id and the game server it lives on), reported by the game
 * through reportRoleInfo and attached to the SDK's logs.
 */
public class RoleInfo implements Serializable {

    private String roleId;
    private String serverId;

    public RoleInfo(String roleId, String serverId) {
        this.roleId = roleId;
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    /**
     * The server id as a number for the log service; an empty or non-numeric id gives 0.
     */
    public long getServerIdForReport() {
        if (TextUtils.isEmpty(serverId)) {
            return 0;
        }
        try {
            // Trimmed first, so " 12 " gives 12; "s12" or a value outside the long range throws,
            // and the catch turns that into 0.
            return Long.parseLong(serverId.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        // A null id prints as the word null inside quotes.
        return "{\"role_id\":\"" + roleId + "\",\"server_id\":\"" + serverId + "\"}";
    }
}
