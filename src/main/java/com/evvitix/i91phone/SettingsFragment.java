/*
 * Shows the codec settings as one expanded group in an expandable list, plus a disconnect button.
 * The settings list arrives through newInstance's arguments or later through update. Each time, it
 * is rebuilt into a single group title mapped to the audio items marked to be shown. onResume
 * builds a fresh adapter from that data, while update reuses the existing adapter, so update needs
 * onResume to have run first.
 */
package com.evvitix.i91phone;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsFragment extends Fragment {

    private OnFragmentInteractionListener mCallback;
    private static final String TAG = ".SettingsFragment";
    private Button disconnectBtn;
    ExpandableListView expListView;
    ArrayList<SettingItem> settings;
    List<String> settingGroups;
    HashMap<String, ArrayList<SettingItem>> settingItems;
    SettingsListAdapter listAdapter;

    public SettingsFragment() {
        // Required empty public constructor
    }


    // Factory method
    public static SettingsFragment newInstance(ArrayList<SettingItem> aSettings) {

        Log.v(TAG, "newInstance");
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        // Stored as Serializable in the arguments bundle so it is kept when the fragment is
        // re-created; onCreate reads it back under the same key.
        args.putSerializable("settings", aSettings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // settings stays null when no arguments were given, and updateListData expects it to be
        // set.
        if (getArguments() != null) {
            settings = (ArrayList<SettingItem>) getArguments().getSerializable("settings");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

        expListView = (ExpandableListView) rootView.findViewById(R.id.settings_list);
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // Returning true consumes the tap, so the codec group that onResume and update
                // expand cannot be collapsed by the user.
                return true;
            }
        });

        disconnectBtn = (Button) rootView.findViewById(R.id.btn_disconnect);
        disconnectBtn.setTypeface(font);
        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden on click, and nothing in this fragment makes it visible
                // again.
                disconnectBtn.setVisibility(View.INVISIBLE);
                mCallback.disconnect();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mCallback = (OnFragmentInteractionListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    // This interface must be implemented by activities that contain this fragment to allow
    // interaction in this fragment to be communicated to the activity and potentially other fragments contained in that activity.
    public interface OnFragmentInteractionListener {
        public void disconnect();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mCallback = null;
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.v(TAG, "onResume");
        updateListData();
        // A new adapter is built on every resume. Its context is the activity, which must also
        // implement SettingsListAdapter.OnAdapterInteractionListener.
        listAdapter = new SettingsListAdapter(getActivity(), settingGroups, settingItems);
        expListView.setAdapter(listAdapter);
        // Group 0 is the only group, the audio codec list.
        expListView.expandGroup(0);
    }

    private void updateListData() {

        Log.v(TAG, "updateListData");

        // Both collections are replaced rather than cleared, so the adapter keeps its old data
        // until it is handed the new references.
        settingGroups = new ArrayList<String>();
        settingItems = new HashMap<String, ArrayList<SettingItem>>();
        ArrayList<SettingItem> audioCodecs = new ArrayList<SettingItem>();

        for (SettingItem setting: settings) {
            // Example: items typed audio and shown, audio and hidden, and video and shown yield
            // one row, the first.
            if (setting.type.equals("audio") && setting.show) {
                Log.v(TAG, "adding codec " + setting.description + " to list");
                audioCodecs.add(setting);
            }
        }
        // The localized title also serves as the map key the adapter uses to find the group's
        // items.
        settingGroups.add(getResources().getString(R.string.audio_codecs));
        settingItems.put(settingGroups.get(0), audioCodecs);
    }

    public void update(ArrayList<SettingItem> aSettings) {

        Log.v(TAG, "update");
        settings = aSettings;
        updateListData();
        // Needs listAdapter from onResume; the new references are handed over and the list is
        // redrawn.
        listAdapter.updateData(settingGroups, settingItems);
        listAdapter.notifyDataSetChanged();
        expListView.expandGroup(0);
    }
}
