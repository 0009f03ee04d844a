/*
 * Draws the same rows as the login list, but each row asks the current user whether its login type
 * is already bound. isBound reads the user from manager 0 of the SDK runtime and maps the row code
 * to a login type; no user, or no user info, means nothing is bound.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.ArrayList;

/**
 * Login types of the user-info screen: a type already bound to the current user is shown with its
 * bound icon and disabled; each row's tag is its Integer login code (100 = "more").
 */
public class LoginInfoAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList<OrderInfo> items;

    public LoginInfoAdapter(Activity activity, ArrayList<OrderInfo> items) {
        this.activity = activity;
        this.items = items;
    }

    private boolean isBound(int code) {
        // Looked up on every call, so each row shows the binding state at the moment it is drawn.
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user == null || user.userInfo == null) {
            return false;
        }
        return user.userInfo.getBoundLoginTypes().contains(LoginType.parseValue(code, -1));
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling the position stops item clicks at list level as well as disabling the row
        // view.
        OrderInfo item = (OrderInfo) getItem(position);
        return item != null && !isBound(item.getCode());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.lilith_sdk_login_item, parent, false);
        }
        OrderInfo item = (OrderInfo) getItem(position);
        // Passes the real bound flag, which the plain login adapter always leaves false.
        LoginAdapter.bindRow(activity, view, item, isBound(item.getCode()));
        return view;
    }
}
