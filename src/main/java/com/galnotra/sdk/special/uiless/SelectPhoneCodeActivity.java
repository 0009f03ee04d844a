/*
 * Shows a list of region names with their dialing codes, loaded from a raw resource table, and
 * returns the tapped entry to the calling activity. The adapter and the click handler both index
 * that one table by list position, so a row and its tap always refer to the same entry. A tap on a
 * valid entry sets RESULT_OK with the code and region key as extras. Every tap, and the back row,
 * finish the screen.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.ResourceTable;
import com.galnotra.sdk.base.BaseActivity;

import java.util.Locale;

public class SelectPhoneCodeActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String TAG = "SelectPhoneCodeActivity";

    /**
     * Result extra keys: after RESULT_OK the caller reads the numeric code from entry.index and
     * the country key from entry.key under these names.
     */
    public static final String EXTRA_PHONE_CODE = "ATTR_RESULT_PHONE_CODE";
    public static final String EXTRA_PHONE_COUNTRY = "ATTR_RESULT_PHONE_COUNTRY";

    public ResourceTable phoneCodes;
    public RelativeLayout backLayout;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the adapter is attached, so getCount sees the table on the first layout
        // pass; if loading yields null the list shows no rows.
        phoneCodes = ResourceTable.loadResource(this, R.raw.lilith_sdk_phone_code_list);
        setContentView(R.layout.lilith_sdk_region_select_layout);
        listView = findViewById(R.id.list);
        listView.setAdapter(new PhoneCodeAdapter());
        listView.setOnItemClickListener(this);
        backLayout = findViewById(R.id.rl_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bound check skips positions beyond the table. A null entry finishes without
        // setResult, which leaves the activity's result cancelled for the caller.
        if (phoneCodes != null && position < phoneCodes.size()) {
            ResourceTable.Entry entry = phoneCodes.get(position);
            if (entry != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_PHONE_CODE, entry.index);
                intent.putExtra(EXTRA_PHONE_COUNTRY, entry.key);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    public class PhoneCodeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return phoneCodes == null ? 0 : phoneCodes.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneCodes == null ? null : phoneCodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with a null parent; the holder caches both text views in the row's tag,
                // so recycled rows skip the findViewById lookups.
                convertView = getLayoutInflater().inflate(R.layout.lilith_sdk_region_select_item, null);
                holder = new ViewHolder();
                holder.regionName = convertView.findViewById(R.id.region_name);
                holder.phoneCode = convertView.findViewById(R.id.phone_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ResourceTable.Entry entry = (ResourceTable.Entry)getItem(position);
            if (entry != null) {
                holder.regionName.setText(entry.text);
                // Locale.US keeps the digits ASCII whatever the device locale; an index of 44 is
                // shown as "+44".
                holder.phoneCode.setText(String.format(Locale.US, "+%d", entry.index));
            }
            return convertView;
        }
    }

    /**
     * Per-row cache of the two text views, stored as the row view's tag and read back when a row
     * is recycled.
     */
    public static class ViewHolder {
        public TextView regionName;
        public TextView phoneCode;
    }
}
