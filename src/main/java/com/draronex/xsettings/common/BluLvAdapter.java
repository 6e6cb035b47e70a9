/*
 * Feeds an expandable list of Bluetooth devices grouped under string headers. The data is a map
 * from header to device list, passed in by the caller. Group positions come from walking the map's
 * iteration order, so lookups, edits and view binding all go through the same walk from position
 * to entry. Child rows show the device name and address; only in the first group is a row marked,
 * when its address matches the one saved under the current-Bluetooth key.
 */
package com.draronex.xsettings.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronex.xsettings.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BluLvAdapter extends BaseExpandableListAdapter {
    Context context;
    /**
     * Held by reference, not copied, so edits to the contained lists are visible to whoever passed
     * the map in.
     */
    HashMap<String, ArrayList<BluetoothDevice>> mMap = null;
    DocumentHelper helper = null;
    public BluLvAdapter(Context context, HashMap<String, ArrayList<BluetoothDevice>> mMap){
        this.context = context;
        this.mMap = mMap;
        helper = new DocumentHelper(context);
    }

    @Override
    public int getGroupCount() {
        return mMap.size();
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // Walks the map twice per call; a position past the last group yields null and so a count
        // of zero.
        return get_chil_data(groupPosition) == null ? 0 : get_chil_data(groupPosition).size();
    }

    /**
     * 获取某一组的Map中包含的数据
     * @param groupPosiation
     * @return 依组保存child数据的map对象中与组序列位置对应的List对象
     */
    private ArrayList<BluetoothDevice> get_chil_data (int groupPosiation) {
        // Position n is the n-th key in the HashMap's iteration order, not insertion order; e.g.
        // with two keys, 0 and 1 return their lists and 2 returns null. The mapping stays fixed as
        // long as the key set is not changed.
        int i = 0;
        for (String key : mMap.keySet()) {
            ArrayList<BluetoothDevice> group_children_data = mMap.get(key);
            if (i == groupPosiation) {
                return group_children_data;
            }
            i++;
        }

        return null;
    }

    /**
     * Both edits need a group position within range and a valid child index, and call
     * notifyDataSetChanged so the list redraws.
     */
    public void DeleteItem(int groupPosiation,int childPosiation)
    {
        get_chil_data(groupPosiation).remove(childPosiation);
        notifyDataSetChanged();
    }
    public void add_Child_data(int groupPosiation,BluetoothDevice devcie) {
        get_chil_data(groupPosiation).add(devcie);
        notifyDataSetChanged();
    }

    /**
     * 获取分组数据
     * @param groupPosiation 组序列号
     * @return 分组的文本信息
     */
    private String get_group_data(int groupPosiation) {
        // Uses the same iteration order as get_chil_data, so a position's title and children come
        // from the same entry; a position out of range gives an empty title.
        int i = 0;
        for (Map.Entry<String, ArrayList<BluetoothDevice>> entry : mMap.entrySet()) {
            if (i == groupPosiation) {
                return entry.getKey();
            }
            i++;
        }
        return "";
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's device list, not its header string.
        return get_chil_data(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return get_chil_data(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which shift when groups or children are removed, matching
        // hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder = null;
        // Recycled rows carry their holder in the tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_group_title,
                    parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.tvTitle = convertView.findViewById(R.id.lab_group_title);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        groupViewHolder.tvTitle.setText(get_group_data(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_bluetooth_item,
                    parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.lab_bluetooth_name = convertView.findViewById(R.id.lab_bluetooth_name);
            childViewHolder.lab_bluetooth_mac = convertView.findViewById(R.id.lab_bluetooth_mac);
            childViewHolder.bt_item_checkbox = convertView.findViewById(R.id.bt_item_checkbox);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        // The saved address is read only for group 0; for other groups s stays empty and no row is
        // marked.
        String s = "";
        if(groupPosition == 0){
            s = helper.read(Constants.KEY_CURRENT_Bluetooth);
        }

        BluetoothDevice device = get_chil_data(groupPosition).get(childPosition);
        // Every visibility is set on each bind because a recycled row keeps the state left by the
        // device it showed before; GONE drops the space of an empty name, while INVISIBLE keeps
        // the mark's slot so rows line up.
        childViewHolder.lab_bluetooth_name.setVisibility(TextUtils.isEmpty(device.getName()) ? View.GONE : View.VISIBLE);
        childViewHolder.lab_bluetooth_name.setText(device.getName());
        childViewHolder.lab_bluetooth_mac.setText(device.getAddress());

        if(!TextUtils.isEmpty(s) && s.equals(device.getAddress())){
            childViewHolder.bt_item_checkbox.setVisibility(View.VISIBLE);
        }else {
            childViewHolder.bt_item_checkbox.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ChildViewHolder {
        TextView lab_bluetooth_name,lab_bluetooth_mac;
        ImageView bt_item_checkbox;
    }
    class GroupViewHolder {
        TextView tvTitle;
    }
}
