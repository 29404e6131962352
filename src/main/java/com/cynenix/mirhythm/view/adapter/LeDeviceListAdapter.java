/*
 * Keeps a name-sorted list of scanned BLE devices for a ListView. Callers screen a device with
 * isExisted, add it with addDevice, which appends and re-sorts, and read rows back through
 * getDeviceBean or getItem. getView shows the name, a logo for named devices, and a label followed
 * by the serial number. Neither addDevice nor clear notifies the view, so callers must call
 * notifyDataSetChanged afterwards for the list to redraw.
 */
package com.cynenix.mirhythm.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LeDeviceListAdapter extends BaseAdapter {

    private ArrayList<BleDeviceBean> mBleDeviceBeans;
    private LayoutInflater mInflator;
    private Context mContext;

    public LeDeviceListAdapter(Context context) {
        super();
        this.mContext = context;
        mBleDeviceBeans = new ArrayList<BleDeviceBean>();
        mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addDevice(BleDeviceBean bleDeviceBean) {
        mBleDeviceBeans.add(bleDeviceBean);
        sort();
    }

    /**
     * Returns true for a null bean, a null name or a name containing neither device-name constant,
     * as well as for a bean already in the list (matched by equals). A false result therefore
     * means a device with a matching name that is not yet listed.
     */
    public boolean isExisted(BleDeviceBean bleDeviceBean) {

        if (bleDeviceBean == null) {
            return true;
        }

        String deviceName = bleDeviceBean.getName();
        if (deviceName == null) {
            return true;
        }
        if (!deviceName.contains(ConstValue.DEVICE_NAME) && !deviceName.contains(ConstValue.DEVICE_NAME2)) {
            return true;
        }
        return mBleDeviceBeans.contains(bleDeviceBean);
    }


    /**
     * Sorting after every add keeps rows in name order at O(n log n) per device. String.compareTo
     * is case-sensitive, so "Zeta" sorts before "alpha" ('Z' is 90, 'a' is 97).
     */
    private void sort() {
        Collections.sort(mBleDeviceBeans, new Comparator<BleDeviceBean>() {
            @Override
            public int compare(BleDeviceBean bean1, BleDeviceBean bean2) {

                String name1 = null;
                String name2 = null;

                if (bean1 != null && bean2 != null) {
                    name1 = bean1.getName();
                    name2 = bean2.getName();
                }

                if (name1 != null && name2 != null) {
                    return name1.compareTo(name2);
                }
                return -1;
            }
        });
    }

    public BleDeviceBean getDeviceBean(int position) {
        return mBleDeviceBeans.get(position);
    }

    public void clear() {
        mBleDeviceBeans.clear();
    }

    @Override
    public int getCount() {
        return mBleDeviceBeans.size();
    }

    @Override
    public Object getItem(int i) {
        return mBleDeviceBeans.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // A recycled view skips inflation and the view lookups and takes its holder from the
            // tag.
            view = mInflator.inflate(R.layout.listitem_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceFlag = (TextView) view.findViewById(R.id.device_flag);
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.deviceLogo = (ImageView) view.findViewById(R.id.device_logo);
            TextView deviceStateTv = (TextView) view.findViewById(R.id.device_state);
            TextView deviceBatteryNumTv = (TextView) view.findViewById(R.id.item_device_battary_num);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BleDeviceBean bleDeviceBean = getDeviceBean(i);
        String deviceName = bleDeviceBean.getName();

        // Logo visibility is set in both branches because rows are reused, so an unnamed device
        // does not keep the logo of an earlier named row.
        if (!StringUtil.isEmpty(deviceName)) {
            viewHolder.deviceName.setText(deviceName);

            viewHolder.deviceLogo.setVisibility(View.VISIBLE);
            viewHolder.deviceLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_launcher));

        } else {
            viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceLogo.setVisibility(View.GONE);
        }

        // Example: a BLE-MAC bean with serial AB12 shows the device_ble_mac string followed by
        // AB12, and other beans use the device_serial_no string instead.
        StringBuilder deviceFlag = new StringBuilder();
        if (bleDeviceBean.isBleMac()) {
            deviceFlag.append(mContext.getString(R.string.device_ble_mac));
        } else {
            deviceFlag.append(mContext.getString(R.string.device_serial_no));
        }
        deviceFlag.append(bleDeviceBean.getSerialNum());

        viewHolder.deviceFlag.setText(deviceFlag.toString());

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types are declared, so getType must return 0 or 1. ListView's view recycling
        // indexes its spare views by this value.
        return mBleDeviceBeans.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static class ViewHolder {
        TextView deviceFlag;
        TextView deviceName;
        ImageView deviceLogo;

    }
}
