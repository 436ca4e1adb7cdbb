/*
 * Login screen that asks for either web service credentials or SIP account details, chosen from a
 * stored config map, a numeric status and two flags, and passes what the user enters to the host
 * activity. newInstance stores that state in the fragment arguments, onCreate reads it back,
 * onCreateView binds the views and click handlers, and onActivityCreated draws the first state
 * through updateUI. Later calls to update replace the state and redraw. The connect button picks
 * authorize or connect from the same state that updateUI uses. The host activity must implement
 * OnFragmentInteractionListener, which is attached in onAttach and cleared in onDetach.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

public class LoginFragment extends Fragment {

    /** Tag for this class */
    private static final String TAG = ".LoginFragment";

    /**
     * View references bound in onCreateView; they are null until then, so updateUI and update only
     * work after the view exists.
     */
    private EditText editWSUser;
    private EditText editWSPass;
    private EditText editServer;
    private EditText editUser;
    private EditText editPassword;
    private EditText editAuthUser;
    private EditText editDomain;
    private Button connectBtn;
    private ProgressBar progress;
    private Button cancelReconnect;

    /**
     * A null userConfig means there is no stored account; updateUI then shows only the web service
     * fields, and a click sends them to authorize.
     */
    private HashMap<String, String> userConfig;
    private int userStatus;
    private boolean shouldReconnect;
    private boolean liberado;

    /** Parent activity */
    OnFragmentInteractionListener mCallback;


    /**
     * The state goes into the arguments rather than the fields so that it survives recreation of
     * the fragment; the HashMap is stored as a Serializable.
     */
    public static LoginFragment newInstance(HashMap<String, String> userConfig, int userStatus, boolean shouldReconnect, boolean liberado) {
        Log.v(TAG, "newInstance");
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putSerializable("userConfig", userConfig);
        args.putInt("userStatus", userStatus);
        args.putBoolean("shouldReconnect", shouldReconnect);
        args.putBoolean("liberado", liberado);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // Reset first so that a fragment without arguments falls back to the web service login
        // path.
        userConfig = null;
        if (getArguments() != null) {
            // An unchecked cast that holds because newInstance and update only ever store a
            // HashMap under this key.
            userConfig = (HashMap<String, String>) getArguments().getSerializable("userConfig");
            userStatus = getArguments().getInt("userStatus");
            shouldReconnect = getArguments().getBoolean("shouldReconnect");
            liberado = getArguments().getBoolean("liberado");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

        editWSUser = (EditText) rootView.findViewById(R.id.wsUser);
        editWSUser.setTypeface(font);

        editWSPass = (EditText) rootView.findViewById(R.id.wsPass);
        editWSPass.setTypeface(font);

        editServer = (EditText) rootView.findViewById(R.id.sipServer);
        editServer.setTypeface(font);

        editUser = (EditText) rootView.findViewById(R.id.sipUser);
        editUser.setTypeface(font);

        editPassword = (EditText) rootView.findViewById(R.id.sipPassw);
        editPassword.setTypeface(font);

        editAuthUser = (EditText) rootView.findViewById(R.id.authUser);
        editAuthUser.setTypeface(font);

        editDomain = (EditText) rootView.findViewById(R.id.sipDomain);
        editDomain.setTypeface(font);

        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        connectBtn = (Button) rootView.findViewById(R.id.connect);
        connectBtn.setTypeface(font);
        connectBtn.setVisibility(View.VISIBLE);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is swapped for the spinner before any check; the empty-input branches
                // swap them back, but after a call to the listener they stay this way until
                // updateUI redraws.
                connectBtn.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // With stored config and a status other than 301 or 306, the SIP fields are sent
                // to connect; with no config, or status 301 or 306, the web service fields are
                // sent to authorize.
                if (userConfig != null && userStatus != 301 && userStatus != 306) {
                    String server = editServer.getText().toString();
                    String user = editUser.getText().toString();
                    String password = editPassword.getText().toString();
                    String authUser = editAuthUser.getText().toString();
                    String domain = editDomain.getText().toString();
                    // Only server, user and password are required; authUser may be empty and is
                    // sent as an empty string.
                    if (!server.isEmpty() && !user.isEmpty() && !password.isEmpty()) {
                        // For example, server "pbx" with an empty domain field sends SIP_DOMAIN
                        // "pbx".
                        if (domain.isEmpty()) {
                            domain = server;
                        }
                        HashMap<String, String> user2 = new HashMap<String, String>();
                        user2.put("SIP_SERVER", server);
                        // The port is always 5060; there is no field for it.
                        user2.put("SIP_PORT", "5060");
                        user2.put("SIP_USERNAME", user);
                        user2.put("SIP_PASSWORD", password);
                        user2.put("SIP_AUTHNAME", authUser);
                        user2.put("SIP_DOMAIN", domain);
                        // mCallback is the activity cast in onAttach.
                        mCallback.connect(user2);
                    }
                    else {
                        Log.i(TAG, "credentials not set");
                        Toast.makeText(getActivity().getApplicationContext(), R.string.insert_credentials, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                        connectBtn.setVisibility(View.VISIBLE);
                    }
                } else  {
                    String wsUser = editWSUser.getText().toString();
                    String wsPass = editWSPass.getText().toString();
                    if (!wsUser.isEmpty() && !wsPass.isEmpty()) {
                        HashMap<String, String> user2 = new HashMap<String, String>();
                        user2.put("WS_USER", wsUser);
                        user2.put("WS_PASS", wsPass);
                        mCallback.authorize(user2);
                    }
                    else {
                        Log.i(TAG, "credentials not set");
                        Toast.makeText(getActivity().getApplicationContext(), R.string.insert_credentials, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                        connectBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        cancelReconnect = (Button) rootView.findViewById(R.id.cancel_reconnect);
        cancelReconnect.setTypeface(font);
        cancelReconnect.setVisibility(View.GONE);
        cancelReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button first means it cannot be pressed again until updateUI shows it
                // once more.
                cancelReconnect.setVisibility(View.GONE);
                mCallback.cancelReconnect();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        // Drawn here because the views exist after onCreateView and the state was read in
        // onCreate.
        updateUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time, with a message
            // naming it, rather than on the first click.
            mCallback = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detaching.
        mCallback = null;
    }

    /**
     * Hides every control first and then shows only those for the current state, so stale
     * visibility from an earlier call never remains. The auth user and domain fields are not
     * touched here and keep the visibility the layout gives them.
     */
    private void updateUI() {
        Log.v(TAG, "updateUI");

        editServer.setVisibility(View.GONE);
        editUser.setVisibility(View.GONE);
        editPassword.setVisibility(View.GONE);
        editWSUser.setVisibility(View.GONE);
        editWSPass.setVisibility(View.GONE);
        connectBtn.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        cancelReconnect.setVisibility(View.GONE);
        if (userConfig == null) {
            editWSUser.setVisibility(View.VISIBLE);
            editWSPass.setVisibility(View.VISIBLE);
            editWSUser.requestFocus();
            connectBtn.setVisibility(View.VISIBLE);
        } else {
            // Statuses 301, 304 and 306 show the web service login, others the SIP fields
            boolean ws = false;
            if (userStatus == 301 || userStatus == 306) {
                editWSUser.setVisibility(View.VISIBLE);
                editWSPass.setVisibility(View.VISIBLE);
                connectBtn.setVisibility(View.VISIBLE);
                ws = true;
            } else if (userStatus == 304) {
                editWSUser.setVisibility(View.VISIBLE);
                editWSPass.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                ws = true;
            } else if (liberado && userStatus == 302) {
                editServer.setVisibility(View.VISIBLE);
                editUser.setVisibility(View.VISIBLE);
                editPassword.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
            } else if (liberado) {
                editServer.setVisibility(View.VISIBLE);
                editUser.setVisibility(View.VISIBLE);
                editPassword.setVisibility(View.VISIBLE);
                connectBtn.setVisibility(View.VISIBLE);
            }
            // Cancel is offered only while the status is 302 and a reconnect is pending; it calls
            // cancelReconnect on the host.
            if (shouldReconnect && userStatus == 302) {
                cancelReconnect.setVisibility(View.VISIBLE);
            }
            // For 302 and 304 the fields are not refilled, so whatever they already contain stays;
            // every other status copies the stored values in.
            if (userStatus != 304 && userStatus != 302) {
                String _wsUser = userConfig.get("WS_USER");
                String _wsPassword = userConfig.get("WS_PASS");
                String _server = userConfig.get("SIP_SERVER");
                String _user = userConfig.get("SIP_USERNAME");
                String _password = userConfig.get("SIP_PASSWORD");
                String _authUser = userConfig.get("SIP_AUTHNAME");
                String _domain = userConfig.get("SIP_DOMAIN");
                // A missing or empty stored value leaves the field unchanged. Focus goes to the
                // web service user or the SIP server field, whichever belongs to the visible
                // group, when that value is empty.
                if (_wsUser != null && !_wsUser.isEmpty()) {
                    editWSUser.setText("");
                    editWSUser.append(_wsUser);
                } else {
                    if (ws) {
                        editWSUser.requestFocus();
                    }
                }
                if (_wsPassword != null && !_wsPassword.isEmpty()) {
                    editWSPass.setText("");
                    editWSPass.append(_wsPassword);
                }
                if (_server != null && !_server.isEmpty()) {
                    editServer.setText("");
                    editServer.append(_server);
                } else {
                    if (!ws) {
                        editServer.requestFocus();
                    }
                }
                if (_user != null && !_user.isEmpty()) {
                    editUser.setText("");
                    editUser.append(_user);
                }
                if (_password != null && !_password.isEmpty()) {
                    editPassword.setText("");
                    editPassword.append(_password);
                }
                if (_authUser != null && !_authUser.isEmpty()) {
                    editAuthUser.setText("");
                    editAuthUser.append(_authUser);
                }
                if (_domain != null && !_domain.isEmpty()) {
                    editDomain.setText("");
                    editDomain.append(_domain);
                }
            }
        }
    }

    /**
     * Replaces the whole state and redraws. It needs the views to have been created already. The
     * arguments get the new state too, so a recreated fragment shows it.
     */
    public void update(HashMap<String, String> user, int status, boolean reconnect, boolean lib) {
        Log.v(TAG, "update");
        userConfig = user;
        userStatus = status;
        shouldReconnect = reconnect;
        liberado = lib;
        // getArguments must be non-null here; it is for fragments built with newInstance.
        getArguments().putSerializable("userConfig", userConfig);
        getArguments().putInt("userStatus", userStatus);
        getArguments().putBoolean("shouldReconnect", shouldReconnect);
        getArguments().putBoolean("liberado", liberado);
        updateUI();
    }

    /**
     * Shows a message only. The spinner and the hidden connect button stay as they are until
     * update redraws the screen.
     */
    public void registerFailed() {
        Log.v(TAG, "registerFailed");
        Toast.makeText(getActivity().getApplicationContext(), R.string.error_register, Toast.LENGTH_LONG).show();
    }

    /**
     * Like registerFailed, this shows a message only and leaves the button and spinner state to a
     * later update.
     */
    public void authorizeFailed() {
        Log.v(TAG, "authorizeFailed");
        Toast.makeText(getActivity().getApplicationContext(), R.string.error_soap_unauthorized, Toast.LENGTH_LONG).show();
    }

    /**
     * Container Activity must implement this interface
     */
    public interface OnFragmentInteractionListener {
        /**
         * connect receives the SIP_* keys built in the click handler, and authorize receives
         * WS_USER and WS_PASS.
         */
        public void connect(HashMap<String, String> user);
        public void authorize(HashMap<String, String> user);
        public void cancelReconnect();
    }

}
