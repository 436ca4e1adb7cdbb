package com.evvitix.i91phone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Start screen shown until the service's first snapshot picks the login or the dialpad.
 */
public class SplashFragment extends Fragment {

    public SplashFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // False because the FragmentManager adds the returned view to the container itself;
        // attaching here would add it twice.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
