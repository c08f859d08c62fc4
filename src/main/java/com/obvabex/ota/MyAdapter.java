/*
 * Backs a ListView with the Bluetooth devices found by a scan, one row per device showing its
 * name, and reports a tapped row to a single registered listener. Devices are added one at a time
 * and kept unique by address, and clearData empties the list.
 */
package com.obvabex.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {
    /**
     * Kept in arrival order; a device's index is both its row position and its item id.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private Context context = null;
    private OnItemClickListener onItemClickListener = null;

    public void clearData() {
        devices.clear();
        notifyDataSetChanged();
    }

    public MyAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null device is ignored, and so is one whose address matches a listed device ignoring case;
     * in that case no change notice is sent. A new device is appended, then both change notices
     * are sent.
     */
    public void addDeviceNotifyChange(BluetoothDevice device) {
        if (device != null) {

            LogUtils.v("addDeviceNotifyChange = " + device.getName());
            BluetoothDevice existDevice = getDeviceByMac(device.getAddress());
            if (existDevice == null) {
                LogUtils.v("addDeviceNotifyChange 1= " + device.getName());
                devices.add(device);

                notifyDataSetChanged();

                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Linear search, so each add takes time that grows with the list; it returns the first device
     * with that address, or null.
     */
    private BluetoothDevice getDeviceByMac(String mac) {
        for (BluetoothDevice device : devices) {
            if (device != null) {
                // equalsIgnoreCase makes "aa:bb" match "AA:BB", and a null mac matches nothing.
                if (device.getAddress().equalsIgnoreCase(mac)) {
                    return device;
                }
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        BluetoothDevice device = devices.get(position);
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is given; a recycled view reuses the holder
        // stored in its tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.found_device_item, viewGroup, false);
            holder = new ViewHolder();

            holder.tv_device_name = convertView.findViewById(R.id.tv_device_name);
            holder.ll_found_device = convertView.findViewById(R.id.ll_found_device);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The click listener is replaced on every bind so that it holds this row's current
        // position; on a click it reads devices.get(position) at that moment rather than the
        // device bound here.
        holder.ll_found_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LogUtils.v("----------size=" + devices.size());

                LogUtils.v("-----------position=" + position);
                if (null != onItemClickListener) {
                    onItemClickListener.onItemPosition (devices.get(position), position);
                }
            }
        });

        holder.tv_device_name.setText(device.getName());

        return convertView;
    }


    /**
     * 监听回调注册
     *
     * @param listener
     */
    public void registerOnItemClickListener(OnItemClickListener listener) {
        // Only one listener is kept, so a new registration replaces the previous one.
        this.onItemClickListener = listener;

    }

    /**
     * 监听接口
     */
    public interface OnItemClickListener {
        public void onItemPosition(BluetoothDevice device, int position);
    }


    class ViewHolder {
        TextView tv_device_name;
        LinearLayout ll_found_device;
    }
}
