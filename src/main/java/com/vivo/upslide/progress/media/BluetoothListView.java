/*
 * Shows a list of media output choices, one row per entry with a name and a radio button. outputs
 * supply the row labels and values supply what getItem returns, so a click handler receives a
 * value rather than a label. The row at the selected index is the only checked one. The setters
 * only swap the arrays or the index, so refresh must follow them for the rows to redraw.
 */
package com.vivo.upslide.progress.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vivo.upslide.R;

public class BluetoothListView extends ListView {
    private Context mContext;
    private CharSequence[] mMediaOutputs;
    private CharSequence[] mMediaValues;
    private int mSelectedIndex;

    private LayoutInflater mInflater;
    private OutputAdapter mAdapter;

    public BluetoothListView(Context context, CharSequence[] outputs, CharSequence[] values, int selected) {
        super(context);
        mContext = context;
        mMediaOutputs = outputs;
        mMediaValues = values;
        mSelectedIndex = selected;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapter = new OutputAdapter();
        setAdapter(mAdapter);
    }

    public void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setMediaOutputs(CharSequence[] outputs) {
        mMediaOutputs = outputs;
    }

    public void setMediaValues(CharSequence[] values) {
        mMediaValues = values;
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
    }

    private class OutputAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count comes from values, so outputs must be at least as long for getView to
            // find a label for each row.
            return mMediaValues.length;
        }

        @Override
        public Object getItem(int position) {
            return mMediaValues[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so the child views are looked up
            // only once per inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.bluetooth_listview_item, null);
                holder = new ViewHolder();
                holder.mName = convertView.findViewById(R.id.name_tv);
                holder.mChoose = convertView.findViewById(R.id.choose_rb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mName.setText(mMediaOutputs[position]);
            // The checked state is set on every bind because a recycled row still carries the
            // state of the row it showed before.
            holder.mChoose.setChecked(mSelectedIndex == position);
            return convertView;
        }

        class ViewHolder {
            TextView mName;
            RadioButton mChoose;
        }
    }
}
