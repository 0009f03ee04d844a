/*
 * Feeds a list of login options to a list view, each row showing a label and icon and greyed out
 * when the current user already has that login type bound. Rows map onto a window of items that
 * leaves out the first three entries and the last one. getView reads the row's OrderInfo, fills
 * the views, then asks isLoginTypeBound, which checks the current user taken from manager 0.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.ArrayList;

public class LoginListAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList items;

    public LoginListAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Converts the raw code to a LoginType with -1 as the fallback value, and returns false when
     * the user has no userInfo.
     */
    private boolean isLoginTypeBound(int type) {
        UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = userManager.getCurrentUser();

        UserInfo userInfo = user.userInfo;
        LoginType realType = LoginType.parseValue(type, -1);

        return userInfo != null && userInfo.getBoundLoginTypes().contains(realType);
    }

    @Override
    public int getCount() {
        // Four entries are left out of the count, so ten items give six rows.
        return items == null ? 0 : (items.size() - 4);
    }

    @Override
    public Object getItem(int position) {
        // Offset of three: row 0 reads index 3, so with ten items rows 0 to 5 read indices 3 to 8
        // and index 9 is never shown.
        return items == null ? null : items.get(position + 3);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null || !view.isEnabled()) {
            LayoutInflater loginInflat = activity.getLayoutInflater();
            view = loginInflat.inflate(R.layout.lilith_sdk_login_item, null);
        }

        // The holder is rebuilt on every call and not kept as the view's tag, since the tag
        // carries the login code instead.
        ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.lilith_sdk_login_item_login_icon);
        holder.nameView = view.findViewById(R.id.lilith_sdk_login_item_login_name);
        holder.linkView = view.findViewById(R.id.lilith_sdk_login_item_login_name_link);
        holder.container = view.findViewById(R.id.lilith_sdk_login_item_login);

        OrderInfo item = (OrderInfo) getItem(position);
        if (item != null) {
            // OrderInfo getters are used as stored: getPayUrl gives the label, getOrderId the icon
            // drawable name, getProductId the bound icon name, and getCode the login type.
            holder.nameView.setText(item.getPayUrl());
            int id = activity.getResources().getIdentifier(item.getOrderId(), "drawable", activity.getPackageName());
            holder.icon.setBackgroundResource(id);
            view.setTag(item.getCode());
        }

        // A view given bound styling is disabled here, so it is inflated afresh above instead of
        // being reused for another row.
        if (isLoginTypeBound(item.getCode())) {

            holder.container.setBackground(activity.getResources().
                    getDrawable(R.drawable.lilith_sdk_sp_uiless_bg_selector_button_white_bg_new_binded));
            holder.nameView.setAlpha(0.35f);
            holder.linkView.setVisibility(View.VISIBLE);
            // In the bound state the icon set above is replaced by the drawable named by
            // getProductId.
            int id = activity.getResources().getIdentifier(item.getProductId(), "drawable", activity.getPackageName());
            holder.icon.setBackgroundResource(id);
            view.setEnabled(false);
        }

        return view;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView linkView;
        public RelativeLayout container;
    }
}
