/*
 * Builds the list inside the SIM selection dialog. It shows one row per slot (0 and 1) with the
 * SIM's icon, display name and subscription id, then a row with a checkbox for remembering the
 * choice and a second text-only tip row. The adapter builds each row from the items array. The
 * checkbox state is mirrored into checked, which ApnToggle reads through isChecked when a SIM row
 * is tapped.
 */
package com.vivo.upslide.qs.switcher.ApnSwitcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.FtSubInfo;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vivo.upslide.R;

public class SIMSelectListView extends ListView {
    private int[] slots = { 0, 1 };
    /**
     * Positions 0 and 1 hold the SIM rows, position 2 the checkbox row and position 3 the second
     * tip row. ApnToggle tells them apart by whether icon is null.
     */
    private SimItem[] items = new SimItem[slots.length + 2];
    private Context context;
    private int mode = 0;
    private FtTelephony telephony;
    private LayoutInflater inflater;
    private SimAdapter adapter;
    private boolean checked = false;

    public SIMSelectListView(Context context, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.telephony = FtTelephonyAdapter.getFtTelephony(context);
        loadSimItems();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new SimAdapter();
        setAdapter(adapter);
    }

    private String getSimName() {
        return "";
    }

    /**
     * Fills items in the order the adapter shows them. The SIM rows take their subId from
     * FtTelephony, and ApnToggle passes it to switchDataSub when a row is picked.
     */
    private void loadSimItems() {
        for (int slot = 0; slot < slots.length; slot++) {
            FtSubInfo simInfo = telephony.getSubInfoBySlot(slot);
            items[slot] = new SimItem();
            items[slot].subId = simInfo.mSubId;
            items[slot].icon = context.getDrawable(simInfo.mSimIconRes);
            items[slot].displayName = simInfo.mDisplayName;
        }
        items[slots.length] = new SimItem();
        items[slots.length].displayName = context.getResources().getString(
                R.string.vivo_switcher_apn_dialog_set_default_tip);
        items[slots.length].showCheckBox = true;

        items[slots.length + 1] = new SimItem();
        items[slots.length + 1].displayName = context.getResources().getString(
                R.string.vivo_switcher_apn_dialog_set_default_tip2);
    }

    void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Serves the fixed items array, so the list always has four rows; refresh only re-binds them.
     * getView inflates a new row on every call instead of reusing convertView.
     */
    private class SimAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.vivo_listview_item, null);

            SimItem item = items[position];
            if (item.icon != null) {
                ImageView imgView = (ImageView) convertView.findViewById(R.id.icon);
                imgView.setImageDrawable(item.icon);
                imgView.setVisibility(View.VISIBLE);
            }
            TextView infoView = (TextView) convertView.findViewById(R.id.text);
            infoView.setText(item.displayName);
            infoView.setVisibility(View.VISIBLE);

            // The checkbox is made non-clickable and non-focusable so taps go to the list's item
            // click listener in ApnToggle, which flips it. The change listener then copies the new
            // state into checked.
            if (item.showCheckBox) {
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.left_check_box);
                checkBox.setFocusable(false);
                checkBox.setFocusableInTouchMode(false);
                checkBox.setClickable(false);
                checkBox.setVisibility(View.VISIBLE);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checked = isChecked;
                    }

                });
            }
            return convertView;
        }

    }

    public static class SimItem {
        int subId;
        Drawable icon = null;
        String displayName;
        boolean showCheckBox = false;
    }

    /**
     * Reports the last checkbox state; it stays false until the user flips the box.
     */
    public boolean isChecked() {
        return checked;
    }
}
