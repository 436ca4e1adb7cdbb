/*
 * Shows the stored call history as a list, or a "no records" text when the list is empty. The data
 * source is created in onCreate and the views are found in onCreateView. Each onResume opens the
 * database, reloads every entry newest first and builds a new adapter, and onPause closes the
 * database again. The host activity must implement OnFragmentInteractionListener, which onAttach
 * checks. It must also implement CallHistoryListAdapter.OnAdapterInteractionListener, because the
 * adapter casts the context it receives from getActivity().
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CallHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class CallHistoryFragment extends Fragment {
    private static final String TAG = ".CallHistoryFragment";

    private OnFragmentInteractionListener mCallback;

    private CallHistoryDataSource dataSource;
    private ListView historyList;
    private CallHistoryListAdapter listAdapter;
    private List<CallHistoryEntry> callHistoryEntries;
    private TextView noRecords;

    /**
     * Takes no arguments and sets none, so the fragment needs nothing from its caller.
     */
    public static CallHistoryFragment newInstance() {
        Log.v(TAG, "newInstance");

        return new CallHistoryFragment();
    }

    public CallHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");

        dataSource = new CallHistoryDataSource(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_call_history, container, false);

        // The light font is loaded from the app's assets each time the view is created and is
        // applied only to the empty-state text.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

        historyList = (ListView) rootView.findViewById(R.id.history_list);
        noRecords = (TextView) rootView.findViewById(R.id.no_records);
        noRecords.setTypeface(font);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here, at attach time, gives a clear message naming the activity instead of a
            // later cast error.
            mCallback = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onResume () {
        super.onResume();

        Log.v(TAG, "onResume");

        // The database is reopened on every resume because onPause closes it, and the list is
        // reloaded so calls saved in the meantime, for example by CallSession when a call ends,
        // show up.
        dataSource.open();
        callHistoryEntries = dataSource.getAllEntries();

        // The adapter overrides getView and inflates its own row layout, so the resource id passed
        // here does not decide how rows look.
        listAdapter = new CallHistoryListAdapter(getActivity(), R.id.history_list, callHistoryEntries);
        historyList.setAdapter(listAdapter);

        // Exactly one of the list and the empty-state text is visible after this, chosen by
        // whether any entries were loaded.
        if (listAdapter.getCount() > 0) {
            noRecords.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
        } else {
            historyList.setVisibility(View.GONE);
            noRecords.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause () {
        Log.v(TAG, "onPause");

        // The database is closed before the fragment finishes pausing, matching the open in
        // onResume.
        dataSource.close();
        super.onPause();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
