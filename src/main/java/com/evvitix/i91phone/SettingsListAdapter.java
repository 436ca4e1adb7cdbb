/*
 * Adapts a list of group titles, plus a map from each title to its SettingItem rows, for an
 * ExpandableListView. Titles are drawn in bold, and each row shows a description with a checkbox.
 * Children are always found by looking up their group's title in the map, so every title needs an
 * entry. Tapping a checkbox reports the item's code and new checked state to the context, which
 * must implement OnAdapterInteractionListener.
 */
package com.evvitix.i91phone;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsListAdapter extends BaseExpandableListAdapter{

    private Context context;
    private List<String> settingGroups;
    private HashMap<String, ArrayList<SettingItem>> settingItems;
    private Typeface font;
    OnAdapterInteractionListener mCallback;

    public SettingsListAdapter(Context aContext, List<String> aGroups, HashMap<String, ArrayList<SettingItem>> aItems) {

        this.context = aContext;
        this.settingGroups = aGroups;
        this.settingItems = aItems;

        try {
            // Construction fails with a ClassCastException naming the context if the context does
            // not implement the listener.
            mCallback = (OnAdapterInteractionListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAdapterInteractionListener");
        }
        // Loaded once per adapter and reused for every header and row.
        font = Typeface.createFromAsset(aContext.getAssets(), "fonts/OpenSans-Light.ttf");
    }

    // OnAdapterInteractionListener interface, must be implemented by the context passed to the adapter
    public interface OnAdapterInteractionListener {
        public void setCodecStatus(int code, boolean enabled);
    }

    @Override
    public int getGroupCount() {

        return settingGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // If a group title has no map entry, get returns null and this call throws.
        return settingItems.get(settingGroups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return settingGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return settingItems.get(settingGroups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Positions serve as IDs and hasStableIds returns false, so IDs carry no meaning across
        // data replacement.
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

        String headerTitle = (String) getGroup(groupPosition);
        // A recycled view is reused as it is; only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.settings_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(font, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final SettingItem settingItem = (SettingItem) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.settings_list_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.item);
        txtListChild.setTypeface(font);
        txtListChild.setText(settingItem.description);

        final CheckBox cbxListChild = (CheckBox) convertView.findViewById(R.id.checkbox);

        // Converts dp to pixels, with +0.5f rounding to the nearest value: at density 1.5, 10 dp
        // gives 15.5, so 15 px, and 30 dp gives 45.5, so 45 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Below API 17 the right padding is 30 dp instead of 10 dp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cbxListChild.setPadding((int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f), (int) (30 * scale + 0.5f), (int) (10 * scale + 0.5f));
        } else {
            cbxListChild.setPadding((int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f));
        }

        // The listener reacts to clicks, not to state changes, so setting the state while binding
        // a recycled row fires no callback.
        cbxListChild.setChecked(settingItem.enabled);

        cbxListChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the box's state after the click. settingItem.enabled is not changed here,
                // so the row shows whatever the item holds when it is next bound.
                mCallback.setCodecStatus(settingItem.code, ((CheckBox)v).isChecked());
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Rows cannot be selected; only the checkbox responds to taps.
        return false;
    }

    public void updateData(List<String> aGroups, HashMap<String, ArrayList<SettingItem>> aItems) {

        // Only swaps references; the caller must call notifyDataSetChanged for the list to redraw.
        this.settingGroups = aGroups;
        this.settingItems = aItems;
    }
}
