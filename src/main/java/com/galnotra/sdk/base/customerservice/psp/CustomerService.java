/*
 * Customer service built on the support kit. setUpCustomerService initializes the kit from the
 * config ids and email settings and stores the guest token. identifyUser sends the user id, name,
 * locale and ticket properties to the chat session. It runs once at set-up and again before every
 * showCustomerServicePage. The page therefore always carries the current user, role and requested
 * action.
 */
package com.galnotra.sdk.base.customerservice.psp;

import android.app.Activity;
import android.text.TextUtils;

import com.galnotra.sdk.CustomerServiceProxy;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.model.User;
import com.teldevo.support.Support;

import org.json.JSONException;
import org.json.JSONObject;

import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.session.ChatSession;

/**
 * The customer service that LilithSDK loads by name: the support kit, started with the ids of the
 * park-way config, for the logged-in user (or the guest token) and the current role.
 */
public class CustomerService extends CustomerServiceProxy {

    /**
     * Used as the id whenever no user is logged in.
     */
    private String guestToken;

    @Override
    public void setUpCustomerService(String guestToken, CustomerServiceListener listener) {
        // Stored before identifyUser below, which needs it when no user exists yet.
        this.guestToken = guestToken;
        ConfigParmsInfo config = caller.getConfigParmsInfo();
        Support.init(context, config.getAlteNorToken(), config.getAlteNorSecret(), config.getTeldeVoId());
        Sdk.contactEmail = config.getAlteNorEmail();
        Sdk.enabled = config.isAlteNorEmailEnabled();
        // Identifies right after set-up with no action, so the session has an id before the page
        // is opened.
        identifyUser(null);
    }

    /**
     * Opens the kit's screens over the game's activity; type is the SDK's action JSON
     * ({"action":"close_account"}), whose action goes with the ticket's properties.
     */
    @Override
    public void showCustomerServicePage(String type) {
        Activity activity = caller.getActivity();
        // Returns without showing anything when there is no game activity or the kit's context is
        // null.
        if (activity == null || Support.getContext() == null) {
            return;
        }
        String action = null;
        if (!TextUtils.isEmpty(type)) {
            try {
                // For example, {"action":"close_account"} gives "close_account". Missing key or
                // bad JSON leaves null, and the page still opens.
                action = new JSONObject(type).optString("action", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Identifies again on each open, so a login or role change since set-up is reflected.
        identifyUser(action);
        Support.show(activity);
    }

    private void identifyUser(String action) {
        User user = caller.queryCurrentUser();
        // For example, a user with uid 123 gives "123"; without a user the guest token is used.
        String userId = user != null ? String.valueOf(user.getAppUid()) : guestToken;
        Support.appUid = userId;
        // True exactly when the id sent is non-empty.
        Support.isNewInfo = !TextUtils.isEmpty(userId);
        ChatSession.identify(userId, user != null ? user.getName() : null, null);
        // A null locale leaves the kit's locale unchanged.
        if (locale != null) {
            Sdk.getConfig().locale = locale;
        }
        JSONObject properties = new JSONObject();
        try {
            // Without role info neither role_id nor server_id is set.
            if (roleInfo != null) {
                properties.put("role_id", roleInfo.getRoleId());
                properties.put("server_id", String.valueOf(roleInfo.getServerIdForReport()));
            }
            if (!TextUtils.isEmpty(action)) {
                properties.put("action", action);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new properties object is built on every call, so an earlier action is not carried into
        // this one.
        ChatSession.setProperties(properties);
    }
}
