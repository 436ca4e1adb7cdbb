/*
 * Draws a bar of four tab buttons and highlights the selected one. A tab click records the choice
 * in selectedFragment and calls updateUI with callback true. updateUI first asks the activity to
 * switch fragment, then restyles the buttons. When the activity changes the visible fragment
 * itself, it calls onSelectedFragment, which restyles without calling back, so neither side
 * re-notifies the other. The dialpad tab is selected whenever the activity is created.
 */
package com.evvitix.i91phone;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class TabControllerFragment extends Fragment {

    private static final String TAG = ".TabControllerFragment";
    OnFragmentInteractionListener mCallback;
    private ImageButton settingsViewTab;
    private ImageButton dialpadViewTab;
    private ImageButton historyViewTab;
    private ImageButton contactsViewTab;
    /**
     * Holds one of the MainActivity FRAGMENT_ constants. It is written by tab clicks,
     * onActivityCreated and onSelectedFragment, and read only by updateUI.
     */
    private int selectedFragment;

    public TabControllerFragment() {
        // Required empty public constructor
    }

    // Factory method
    public static TabControllerFragment newInstance() {

        Log.v(TAG, "newInstance");
        return new TabControllerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_tab_controller, container, false);

        dialpadViewTab = (ImageButton) rootView.findViewById(R.id.dialpad_tab);
        dialpadViewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicking the tab that is already selected still calls the activity's
                // switchFragment.
                selectedFragment = MainActivity.FRAGMENT_DIALPAD;
                updateUI(true);
            }
        });

        historyViewTab = (ImageButton) rootView.findViewById(R.id.history_tab);
        historyViewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedFragment = MainActivity.FRAGMENT_HISTORY;
                updateUI(true);
            }
        });

        settingsViewTab = (ImageButton) rootView.findViewById(R.id.settings_tab);
        settingsViewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedFragment = MainActivity.FRAGMENT_SETTINGS;
                updateUI(true);
            }
        });

        contactsViewTab = (ImageButton) rootView.findViewById(R.id.contacts_tab);
        contactsViewTab.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedFragment = MainActivity.FRAGMENT_CONTACTS;
                updateUI(true);
            }
        }));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        // The dialpad is the starting tab, including after re-creation. updateUI(false) only
        // restyles the tabs and does not ask the activity to switch.
        selectedFragment = MainActivity.FRAGMENT_DIALPAD;
        updateUI(false);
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
        public void switchFragment(int fragment);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // updateUI(true) calls through mCallback, so it needs an attached activity.
        mCallback = null;
    }

    private void updateUI(boolean callback) {

        Log.v(TAG, "updateUI");

        // The activity is asked to switch before any tab background changes.
        if (callback) mCallback.switchFragment(selectedFragment);

        // Each tab is set explicitly, so exactly one is highlighted for the four tab fragments, and
        // none for any other value.
        if (selectedFragment == MainActivity.FRAGMENT_DIALPAD) {
            dialpadViewTab.setBackgroundResource(R.drawable.tab_option_selected_background);
        } else {
            dialpadViewTab.setBackgroundColor(Color.TRANSPARENT);
        }

        if (selectedFragment == MainActivity.FRAGMENT_HISTORY) {
            historyViewTab.setBackgroundResource(R.drawable.tab_option_selected_background);
        } else {
            historyViewTab.setBackgroundColor(Color.TRANSPARENT);
        }

        if (selectedFragment == MainActivity.FRAGMENT_SETTINGS) {
            settingsViewTab.setBackgroundResource(R.drawable.tab_option_selected_background);
        } else {
            settingsViewTab.setBackgroundColor(Color.TRANSPARENT);
        }

        if (selectedFragment == MainActivity.FRAGMENT_CONTACTS) {
            contactsViewTab.setBackgroundResource(R.drawable.tab_option_selected_background);
        } else {
            contactsViewTab.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Lets the activity sync the bar with a fragment it switched to itself. Passing false keeps
     * switchFragment from being called back for the same change.
     */
    public void onSelectedFragment (int fragment) {
        Log.v(TAG, "onSelectedFragment");
        selectedFragment = fragment;
        updateUI(false);
    }
}
