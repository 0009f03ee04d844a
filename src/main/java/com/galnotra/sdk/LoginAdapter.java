/*
 * Feeds a list view with login options stored in OrderInfo objects, whose getters are read here as
 * row data. getPayUrl gives the label, getOrderId and getProductId give the normal and bound icon
 * names, and getCode gives the login code. bindRow is shared with the user-info adapter, which
 * passes the real bound state; this adapter always passes false.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Login buttons of the login screen, one row (lilith_sdk_login_item) per entry; each row's tag is
 * its Integer login code.
 */
public class LoginAdapter extends BaseAdapter {
    /**
     * Public and mutable; after changing items, notifyDataSetChanged is needed for the list to
     * redraw.
     */
    public Activity activity;
    public ArrayList<OrderInfo> items;

    public LoginAdapter(Activity activity, ArrayList<OrderInfo> items) {
        this.activity = activity;
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is rebound in full below, including its enabled state and tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.lilith_sdk_login_item, parent, false);
        }
        OrderInfo item = (OrderInfo) getItem(position);
        bindRow(activity, view, item, false);
        return view;
    }

    /**
     * Fills a row: label, icon (the bound icon and a dimmed, disabled row when bound) and the login
     * code as tag.
     */
    static void bindRow(Activity activity, View view, OrderInfo item, boolean bound) {
        ImageView icon = (ImageView) view.findViewById(R.id.lilith_sdk_login_item_login_icon);
        TextView nameView = (TextView) view.findViewById(R.id.lilith_sdk_login_item_login_name);
        TextView linkView = (TextView) view.findViewById(R.id.lilith_sdk_login_item_login_name_link);
        View container = view.findViewById(R.id.lilith_sdk_login_item_login);

        nameView.setText(item.getPayUrl());
        String iconName = bound ? item.getProductId() : item.getOrderId();
        // Icons are looked up by resource name at runtime; an unknown name gives id 0, which
        // clears the background.
        icon.setBackgroundResource(activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName()));
        // The bound background is a compiled resource id, while the normal one is looked up by
        // name.
        container.setBackgroundResource(bound ? R.drawable.lilith_sdk_sp_uiless_bg_selector_button_white_bg_new_binded
                : activity.getResources().getIdentifier("lilith_sdk_sp_uiless_bg_selector_button_white_bg_new", "drawable", activity.getPackageName()));
        nameView.setAlpha(bound ? 0.35f : 1f);
        linkView.setVisibility(bound ? View.VISIBLE : View.GONE);
        // Set both ways, because a recycled row may have been disabled earlier.
        view.setEnabled(!bound);
        view.setTag(item.getCode());
    }
}
