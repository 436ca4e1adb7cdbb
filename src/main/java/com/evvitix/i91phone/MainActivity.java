/*
 * Connects a phone UI to a background SIP service: the activity starts the service, binds to it
 * while resumed, and keeps a snapshot of the service's state in static fields. Each message from
 * the service enters handleMessage, which updates the snapshot and then calls updateUI. updateUI
 * picks the login screen or the dialpad, drives fragment callbacks and manages the incoming-call
 * dialog. Events from the fragments travel the other way: each callback packs its arguments into a
 * Bundle and sends a numbered message through the connector. The static fields are shared with the
 * nested IncomingCallDialog, which reads currentCall when it builds its text.
 */
package com.evvitix.i91phone;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is the single listener for every hosted fragment and adapter and for the proximity
 * sensor, so fragments reach the service only through the methods below.
 */
public class MainActivity
    extends Activity
    implements
    SipServiceConnector.ServiceCallback,
    TabControllerFragment.OnFragmentInteractionListener,
    LoginFragment.OnFragmentInteractionListener,
    DialpadFragment.OnFragmentInteractionListener,
    SettingsListAdapter.OnAdapterInteractionListener,
    SettingsFragment.OnFragmentInteractionListener,
    CallHistoryListAdapter.OnAdapterInteractionListener,
    CallHistoryFragment.OnFragmentInteractionListener,
    ContactsFragment.OnFragmentInteractionListener,
    SensorEventListener {


    private static final String TAG = ".MainActivity";

    // status
    private static boolean isActive;
    private static boolean serviceReady;

    // current data
    private static HashMap<String, String> userConfig;
    /**
     * Starts at 301 on a fresh launch; updateUI treats 303 as the only value that leaves the login
     * screen, and messages set it to 301, 303, 305 or whatever a full snapshot carries.
     */
    private static int userStatus;
    /**
     * Holds string values under keys such as "status", "type", "remoteDisplayName" and
     * "remoteNumber", plus "mute", "speaker" and "hold" written by the dialpad toggles; null means
     * no call is known.
     */
    private static HashMap<String, String> currentCall;
    /**
     * Given to SettingsFragment when it is created and again on every updateUI in the logged-in
     * branch.
     */
    private static ArrayList<SettingItem> settings;
    /**
     * Only passed on to LoginFragment; messages 100, 101, 102, 103 and 110 overwrite it.
     */
    private static boolean shouldReconnect;
    /**
     * Changed only by message 112 and the fresh-launch reset, and handed to LoginFragment
     * unchanged.
     */
    private static boolean liberado;

    // views
    private static int currentFragment; // current fragment visible
    /**
     * These screen ids are stored in currentFragment and passed to switchFragment and
     * onSelectedFragment; they are compared only with each other, never with the service message
     * codes.
     */
    public static final int FRAGMENT_SPLASH = 100; // show splash fragment - START POINT
    public static final int FRAGMENT_LOGIN = 101; // show login fragment
    public static final int FRAGMENT_DIALPAD = 102; // show dialpad fragment
    public static final int FRAGMENT_HISTORY = 103; // show call history fragment
    public static final int FRAGMENT_SETTINGS = 104; // show settings fragment
    public static final int FRAGMENT_CONTACTS = 105; // show contacts fragment
    /**
     * Kept hidden from creation until updateUI finds status 303 and no active call.
     */
    private FrameLayout tabControllerFrame;
    private TabControllerFragment tabControllerFragment;

    // dialogs
    private IncomingCallDialog incomingCallDialog;

    // SipService connector to communicate with SipService
    private static SipServiceConnector connector;
    /**
     * Used only in updateUI to send the task to the back when the device is locked and no call is
     * active.
     */
    private KeyguardManager keyguardManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Re-read from the current intent on every resume, so a later intent without the extra reads
     * as false.
     */
    private Boolean hasIncomingCall;

    /**
     * Order matters here: the layout must be set before the tab frame is looked up, and the
     * service is started before the connector is created, so the first bind in onResume finds it
     * running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        // The layout must provide the fragment_content and fragment_tab containers that the
        // transactions and findViewById use.
        setContentView(R.layout.activity_main);

        // A recreated activity (after a rotation) gets its fragments back from the system.
        if (savedInstanceState != null) {
            tabControllerFragment = (TabControllerFragment) getFragmentManager()
                .findFragmentByTag("FRAGMENT_TAB_CONTROLLER");
        } else {
            SplashFragment splashFragment = new SplashFragment();
            tabControllerFragment = TabControllerFragment.newInstance();

            // Splash and tab controller are added in one transaction, so both appear together; the
            // tab controller keeps its own container for the life of the activity.
            getFragmentManager().beginTransaction()
                .add(R.id.fragment_content, splashFragment, "FRAGMENT_SPLASH")
                .add(R.id.fragment_tab, tabControllerFragment, "FRAGMENT_TAB_CONTROLLER")
                .commit();

            // Starting from FRAGMENT_SPLASH means the first update that reports status 303
            // replaces the splash with the dialpad.
            currentFragment = FRAGMENT_SPLASH;
        }
        tabControllerFrame = (FrameLayout) findViewById(R.id.fragment_tab);
        // Hidden until updateUI decides which screen applies.
        tabControllerFrame.setVisibility(View.GONE);

        // sensor manager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The sensor is only looked up here; listening starts in onResume and stops in onPause.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // keyguard
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // start sip service
        Intent intent = new Intent(this, SipService.class);
        // The service is started as well as bound, so it is not tied to the bind that onPause
        // drops.
        intent.setAction("com.evvitix.i91phone.sipservice.start");
        startService(intent);

        // reset local variables, which a recreated activity keeps
        if (savedInstanceState == null) {
            userConfig = null;
            settings = null;
            currentCall = null;
            // With 301, the first updateUI shows the login screen unless a message has set 303
            // first.
            userStatus = 301;
            shouldReconnect = false;
            liberado = false;
            isActive = false;
            serviceReady = false;
        }
        // Each onCreate builds a new connector and replaces the static one, so the bind and unbind
        // calls always go to the current activity.
        connector = new SipServiceConnector(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent");
        // Without setIntent, onResume would read the extras of the intent that first launched the
        // activity instead of the newest one.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        // Views are touched only while this flag is true; messages received while paused still
        // update the static snapshot, and the next message redraws from it.
        isActive = true;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Binding here and unbinding in onPause keeps the connection to the resumed period only.
        connector.doBindService();
        hasIncomingCall = getIntent().getBooleanExtra("hasIncomingCall", false);
        if (hasIncomingCall) {
            Log.v(TAG, "hasIncomingCall");
            Window window = this.getWindow();
            // These flags let the screen turn on and show over the lock screen for an incoming
            // call; they stay set until updateUI clears them once no call is active.
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");

        // when view is not visible we close the incoming call dialog
        if (incomingCallDialog != null && incomingCallDialog.isVisible()) {
            incomingCallDialog.dismiss();
            incomingCallDialog = null;
        }

        isActive = false;
        // Paired with doBindService in onResume; the sensor listener is released in the same
        // place.
        connector.doUnbindService();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
    }

    // connector listeners
    @Override
    public void onServiceConnected() {
        Log.v(TAG, "SipServiceConnector connected");
    }

    // connector listeners
    @Override
    public void onServiceDisconnected() {
        Log.v(TAG, "SipServiceConnector disconnected");
    }

    /**
     * Receives messages from SipService
     *
     * @param msg Message
     */
    @Override
    public void handleMessage(Message msg) {
        // Every case first writes the static snapshot and only then calls updateUI, so the views
        // always read state that is already updated; getBoolean and getInt return false and 0 for
        // missing keys.
        Bundle b = msg.getData();
        switch (msg.what) {
            // Messages 100 and 110 carry a full snapshot and replace every field; a key missing
            // from the Bundle sets that field to null or zero, so a snapshot without "userStatus"
            // gives 0 and updateUI shows the login screen.
            case 100:
            case 110:
                serviceReady = b.getBoolean("serviceReady");
                userConfig = (HashMap<String, String>) b.getSerializable("userConfig");
                currentCall = (HashMap<String, String>) b.getSerializable("currentCall");
                settings = (ArrayList<SettingItem>) b.getSerializable("settings");
                userStatus = b.getInt("userStatus");
                shouldReconnect = b.getBoolean("shouldReconnect");
                break;

            case 101:
                shouldReconnect = b.getBoolean("shouldReconnect");
                // Among the specific cases, 101 is the only one that sets 303, which moves
                // updateUI to the dialpad branch.
                userStatus = 303;
                break;

            // Cases 102 and 103 do the same work; updateUI tells them apart, calling
            // registerFailed only for 102.
            case 102:
                shouldReconnect = b.getBoolean("shouldReconnect");
                userStatus = 301;
                currentCall = null;
                break;

            case 103:
                shouldReconnect = b.getBoolean("shouldReconnect");
                userStatus = 301;
                currentCall = null;
                break;

            // Like 102 and 103 but keeps shouldReconnect; updateUI answers it with
            // authorizeFailed.
            case 111:
                userStatus = 301;
                currentCall = null;
                break;

            case 112:
                // 305 is not 303, so the login screen stays up and receives the new userConfig and
                // liberado.
                userStatus = 305;
                userConfig = (HashMap<String, String>) b.getSerializable("userConfig");
                liberado = b.getBoolean("liberado");
                break;

            // These codes only replace the call map; updateUI then maps 105 and 106 to
            // callRinging, 107 to callConnected, 104 to callFailed, 108 to callDisconnected and
            // 109 to incomingCall.
            case 105:
            case 106:
            case 109:
                currentCall = (HashMap<String, String>) b.getSerializable("currentCall");
                break;

            case 107:
                currentCall = (HashMap<String, String>) b.getSerializable("currentCall");
                break;

            case 104:
                currentCall = (HashMap<String, String>) b.getSerializable("currentCall");
                break;

            case 108:
                currentCall = (HashMap<String, String>) b.getSerializable("currentCall");
                break;

            default:
                // Unknown codes change no state but still reach updateUI, which redraws from the
                // unchanged snapshot.
                Log.v(TAG, "Unhandled message: " + msg.what);
                break;
        }
        // update the current activity views
        updateUI(msg);
    }


    /* ------------------------------- */
    /* LoginFragment events */
    /* ------------------------------- */

    /**
     * Asks the service to authorize the user with the specified credentials.
     *
     * @param user the user credentials
     */
    @Override
    public void authorize(HashMap<String, String> user) {
        Log.v(TAG, "login fragment: authorize");
        // The credentials are kept in userConfig before sending, so a login or dialpad fragment
        // rebuilt later gets them.
        userConfig = user;
        Bundle b = new Bundle();
        b.putSerializable("soapCredentials", userConfig);
        // Message 217 carries the credential map under "soapCredentials".
        connector.sendMessage(217, b);
    }

    /**
     * Calls user agent registration using the specified config
     *
     * @param user the user config
     */
    @Override
    public void connect(HashMap<String, String> user) {
        Log.v(TAG, "login fragment: connect");
        userConfig = user;
        Bundle b = new Bundle();
        b.putSerializable("userConfig", userConfig);
        // Message 203 carries the whole user map under "userConfig".
        connector.sendMessage(203, b);
    }

    /**
     * Cancel any registration/reconnect that is taking place
     */
    @Override
    public void cancelReconnect() {
        Log.v(TAG, "login fragment: cancelReconnect");
        connector.sendMessage(214, new Bundle());
    }


    /* ------------------------------- */
    /* DialpadFragment events */
    /* ------------------------------- */

    /**
     * Receives the phone number to call from Dialpad
     *
     * @param destination Remote number to call
     */
    @Override
    public void placeCall(String destination) {
        Log.v(TAG, "dialpad fragment: placeCall");
        Bundle b = new Bundle();
        b.putString("destination", destination);
        // Message 205; calls from the history and contacts lists use the same path.
        connector.sendMessage(205, b);
    }

    /**
     * Disconnects the call
     */
    @Override
    public void disconnectCall() {
        Log.v(TAG, "dialpad fragment: disconnectCall");
        // Message 206 also serves the incoming-call dialog for its reject button and for cancel.
        connector.sendMessage(206, new Bundle());
    }

    /**
     * Set mute
     *
     * @param status true to mute the microphone
     */
    @Override
    public void setMute(Boolean status) {
        Log.v(TAG, "dialpad fragment: setMute");
        // Precondition: a call map must exist, because currentCall is written without a null
        // check; the flag is stored as the string "true" or "false" so the dialpad can read it
        // back from the map.
        currentCall.put("mute", status.toString());
        // True sends 212, false sends 213.
        if (status) {
            connector.sendMessage(212, new Bundle());
        } else {
            connector.sendMessage(213, new Bundle());
        }
    }

    /**
     * Set speaker
     *
     * @param status true to turn the speaker on
     */
    @Override
    public void setSpeaker(Boolean status) {
        Log.v(TAG, "dialpad fragment: setSpeaker");
        currentCall.put("speaker", status.toString());
        // True sends 210, false sends 211; the map entry is written first, as in setMute.
        if (status) {
            connector.sendMessage(210, new Bundle());
        } else {
            connector.sendMessage(211, new Bundle());
        }
    }

    /**
     * Set hold
     *
     * @param status true to put the call on hold
     */
    @Override
    public void setHold(Boolean status) {
        Log.v(TAG, "dialpad fragment: setHold");
        currentCall.put("hold", status.toString());
        // True sends 208, false sends 209.
        if (status) {
            connector.sendMessage(208, new Bundle());
        } else {
            connector.sendMessage(209, new Bundle());
        }
    }

    /**
     * Send DTMF
     *
     * @param dtmf Dtmf digit
     */
    @Override
    public void sendDtmf(String dtmf) {
        Log.v(TAG, "dialpad fragment: sendDtmf " + dtmf);
        Bundle b = new Bundle();
        b.putString("dtmf", dtmf);
        // Message 216 with the digit under "dtmf"; sendDtmf sends one digit per call.
        connector.sendMessage(216, b);
    }


    /* ------------------------------- */
    /* TabController events */
    /* ------------------------------- */
    @Override
    public void switchFragment(int fragment) {
        // The contacts fragment is told it is being left before any switch, even a switch back to
        // contacts itself. Each case reuses a fragment found by its tag and only builds one when
        // none exists; replace removes whatever held the content frame, so switching away and back
        // builds a new fragment from the current snapshot.
        Log.v(TAG, "tab controller: switchFragment");

        ContactsFragment contactsFragment = (ContactsFragment) getFragmentManager()
            .findFragmentByTag("FRAGMENT_CONTACTS");
        if (contactsFragment != null) {
            contactsFragment.onLeavingFragment();
        }
        switch (fragment) {
            case MainActivity.FRAGMENT_DIALPAD:
                // dialpad fragment already instantiated
                DialpadFragment dialpadFragment = (DialpadFragment) getFragmentManager()
                    .findFragmentByTag("FRAGMENT_DIALPAD");
                if (dialpadFragment == null) {
                    // A new dialpad starts from the static snapshot, not from the state of any
                    // earlier instance.
                    dialpadFragment = DialpadFragment
                        .newInstance(userConfig, userStatus, currentCall);
                    getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_content, dialpadFragment, "FRAGMENT_DIALPAD")
                        .commit();
                }

                break;

            case MainActivity.FRAGMENT_HISTORY:
                CallHistoryFragment callHistoryFragment = (CallHistoryFragment) getFragmentManager()
                    .findFragmentByTag("FRAGMENT_HISTORY");
                if (callHistoryFragment == null) {
                    callHistoryFragment = CallHistoryFragment.newInstance();
                    getFragmentManager().beginTransaction()
                        .replace(
                            R.id.fragment_content,
                            callHistoryFragment,
                            "FRAGMENT_HISTORY")
                        .commit();
                }
                break;

            case MainActivity.FRAGMENT_CONTACTS:
                // Reuses the lookup made before the switch, since that lookup is the same tag.
                if (contactsFragment == null) {
                    contactsFragment = ContactsFragment.newInstance();
                    getFragmentManager().beginTransaction()
                        .replace(
                            R.id.fragment_content,
                            contactsFragment,
                            "FRAGMENT_CONTACTS")
                        .commit();
                }
                break;

            case MainActivity.FRAGMENT_SETTINGS:
                SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager()
                    .findFragmentByTag("FRAGMENT_SETTINGS");
                if (settingsFragment == null) {
                    // The settings screen is built from the last snapshot's list, which is null
                    // until the service has sent one.
                    settingsFragment = SettingsFragment.newInstance(settings);
                    getFragmentManager().beginTransaction()
                        .replace(
                            R.id.fragment_content,
                            settingsFragment,
                            "FRAGMENT_SETTINGS")
                        .commit();
                }
                break;

            // Unknown ids change no fragment but are still stored in currentFragment.
            default:
                break;
        }
        // Stored even when nothing was replaced; for example, after
        // switchFragment(FRAGMENT_HISTORY) the value is 103, so updateUI no longer forces the
        // dialpad while the call is idle.
        currentFragment = fragment;
    }


    /* ------------------------------- */
    /* SettingsFragment events */
    /* ------------------------------- */

    /**
     * Set codec status (enabled/disabled)
     *
     * @param code the codec code
     * @param enabled the codec status
     */
    @Override
    public void setCodecStatus(int code, boolean enabled) {
        Log.v(TAG, "settings fragment: setCodecStatus");
        Bundle b = new Bundle();
        b.putInt("code", code);
        b.putBoolean("enabled", enabled);
        // Message 215 with "code" and "enabled".
        connector.sendMessage(215, b);
    }

    /**
     * Called when user clicked in the disconnect button in Settings page
     */
    @Override
    public void disconnect() {
        Log.v(TAG, "settings fragment: disconnect");
        // Message 204 with an empty Bundle.
        connector.sendMessage(204, new Bundle());
    }


    /* ------------------------------- */
    /* CallHistoryFragment events */
    /* ------------------------------- */

    /**
     * Calls a number from the call history list
     * @param destination Remote number to call
     */
    @Override
    public void placeCallFromHistory(String destination) {
        placeCall(destination);
    }


    /* ------------------------------- */
    /* ContactsFragment events */
    /* ------------------------------- */

    /**
     * Calls a number from the contacts list
     * @param destination Remote number to call
     */
    @Override
    public void placeCallFromContacts(String destination) {
        placeCall(destination);
    }


    /* ------------------------------- */
    /* Other methods */
    /* ------------------------------- */

    /**
     * Answer the incoming call
     */
    public void answerCall() {
        Log.v(TAG, "answerCall");
        // Message 207; only the incoming-call dialog calls this.
        connector.sendMessage(207, new Bundle());
    }

    /**
     * Update the views with incoming messages
     * @param msg Handled message
     */
    private void updateUI(Message msg) {
        // While paused this does nothing, so updateUI depends on the next message after resume to
        // redraw.
        if (isActive) {
            int msgId = msg.what;
            Log.v(TAG, "updateUI: " + msgId);

            try {
                // the tab controller is hidden while the login fragment is shown
                if (userStatus != 303) {
                    Log.v(TAG, "updateUI: show FRAGMENT_LOGIN");
                    tabControllerFrame.setVisibility(View.GONE);
                    LoginFragment loginFragment = (LoginFragment) getFragmentManager()
                        .findFragmentByTag("FRAGMENT_LOGIN");

                    // the fragment is not created yet
                    if (loginFragment == null) {
                        // The replace removes the splash or dialpad, and currentFragment changes
                        // only when the fragment is built, since an existing login fragment was
                        // already current.
                        loginFragment = LoginFragment
                            .newInstance(userConfig, userStatus, shouldReconnect, liberado);
                        getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_content, loginFragment, "FRAGMENT_LOGIN")
                            .commit();
                        currentFragment = FRAGMENT_LOGIN;
                    }
                    else {
                        // An existing login fragment is refreshed in place instead of rebuilt.
                        loginFragment.update(userConfig, userStatus, shouldReconnect, liberado);
                    }

                    // send a direct message accordingly
                    switch (msgId) {
                        case 102:
                            loginFragment.registerFailed();
                            break;

                        case 111:
                            loginFragment.authorizeFailed();
                            break;

                        default:
                            break;
                    }

                }
                else {
                    boolean callIsActive = false;

                    Window window = this.getWindow();
                    // A call counts as active whenever a map exists and its status is not "idle";
                    // a map without "status" throws here and ends the update in the catch below.
                    if (currentCall != null && !currentCall.get("status").equals("idle")) {
                        // show fragment dialpad when got a call
                        window.addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        // The tab bar is hidden for the whole call, so the user cannot leave the
                        // dialpad through the tabs.
                        tabControllerFrame.setVisibility(View.GONE);
                        callIsActive = true;
                    }
                    else {
                        // no active call: show the tab controller
                        window.clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        tabControllerFrame.setVisibility(View.VISIBLE);
                        // When no call is active and input is still locked, the task goes to the
                        // back so the activity no longer shows over the lock screen.
                        if (keyguardManager.inKeyguardRestrictedInputMode()) {
                            // while the keyguard is shown, move the app to background
                            moveTaskToBack(true);
                        }
                    }

                    // The dialog is shown for an incoming call that is in progress or ringing, once
                    // for all the messages of that call; a map without a "type" key throws before
                    // that check.
                    if (currentCall != null
                        && currentCall.get("type").equals("incoming")
                        && (currentCall.get("status").equals("progress")
                        || currentCall.get("status").equals("ringing"))) {
                        // The null check keeps one dialog per call, even though many messages
                        // arrive while it rings.
                        if (incomingCallDialog == null) {
                            incomingCallDialog = new IncomingCallDialog();
                            incomingCallDialog.show(getFragmentManager(), "fragment_incomingcall_dialog");
                        }
                    } else if (incomingCallDialog != null) {
                        // close the dialog, unless its own buttons already did
                        incomingCallDialog.dismiss();
                        incomingCallDialog = null;
                    }

                    // switch to the dialpad during a call or when coming from
                    // the splash, login or dialpad fragment
                    if (callIsActive ||
                        currentFragment == FRAGMENT_SPLASH ||
                        currentFragment == FRAGMENT_LOGIN ||
                        currentFragment == FRAGMENT_DIALPAD) {

                        Log.v(TAG, "updateUI: show FRAGMENT_DIALPAD");
                        DialpadFragment dialpadFragment = (DialpadFragment) getFragmentManager()
                            .findFragmentByTag("FRAGMENT_DIALPAD");

                        if (dialpadFragment == null) {
                            dialpadFragment = DialpadFragment
                                .newInstance(userConfig, userStatus, currentCall);
                            getFragmentManager().beginTransaction()
                                .replace(R.id.fragment_content, dialpadFragment, "FRAGMENT_DIALPAD")
                                .commit();
                            // Set only when the dialpad is built; if it already existed, it was
                            // already current.
                            currentFragment = FRAGMENT_DIALPAD;
                        }
                        else {
                            dialpadFragment.update(userConfig, userStatus, currentCall);
                        }

                        // Keeps the tab highlight in step with a dialpad shown by updateUI rather
                        // than by a tab tap.
                        tabControllerFragment.onSelectedFragment(FRAGMENT_DIALPAD);

                        // send a direct message accordingly
                        switch (msgId) {
                            case 105:
                            case 106:
                                dialpadFragment.callRinging();
                                break;

                            case 107:
                                dialpadFragment.callConnected();
                                break;

                            case 104:
                                dialpadFragment.callFailed();
                                break;

                            case 108:
                                dialpadFragment.callDisconnected();
                                break;

                            case 109:
                                dialpadFragment.incomingCall();
                                break;

                            default:
                                break;
                        }
                    }

                    // the settings screen shows the settings of the last snapshot
                    SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager()
                        .findFragmentByTag("FRAGMENT_SETTINGS");
                    if (settingsFragment != null) {
                        settingsFragment.update(settings);
                    }
                }
            } catch (NullPointerException e) {
                Log.v(TAG, "fragment updateUI() could not be called");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The proximity sensor reports distance in centimetres in values[0]; the raw value goes to
        // the dialpad, which alone decides what to do with it.
        float value = sensorEvent.values[0]; // cm

        DialpadFragment dialpadFragment = (DialpadFragment) getFragmentManager()
            .findFragmentByTag("FRAGMENT_DIALPAD");
        // Readings that arrive while no dialpad exists are dropped.
        if (dialpadFragment != null) {
            dialpadFragment.proximityChanged(value);
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Fragment to answer the incoming phone call
     */
    public static class IncomingCallDialog extends DialogFragment {
        private TextView incomingCallText;
        private Button answerBtn;
        private Button rejectBtn;

        @Override
        public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.v(TAG, "IncomingCallDialog onCreateView");

            View view = inflater.inflate(R.layout.fragment_incomingcall_dialog, container);
            // Reads the app name from resources to use as the dialog title.
            getDialog().setTitle(getResources().getString(R.string.app_name));

            // The font is read from the assets each time the dialog view is created.
            Typeface lightFont = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

            incomingCallText = (TextView) view.findViewById(R.id.incoming_call_text);
            incomingCallText.setTypeface(lightFont);
            // The text is built once, when the view is created, so a later change to currentCall
            // does not update it; a missing key prints as "null" in the concatenation.
            incomingCallText.setText(
                getString(R.string.incoming_call_from)
                    + " "
                    + currentCall.get("remoteDisplayName")
                    + " ("
                    + currentCall.get("remoteNumber")
                    + ")");

            answerBtn = (Button) view.findViewById(R.id.btn_answer);
            answerBtn.setTypeface(lightFont);
            answerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).answerCall();
                    dismiss();
                }
            });

            rejectBtn = (Button) view.findViewById(R.id.btn_reject);
            rejectBtn.setTypeface(lightFont);
            rejectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).disconnectCall();
                    dismiss();
                }
            });

            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The style is set before the dialog is built, which takes its theme.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            ((MainActivity) getActivity()).disconnectCall();
        }
    }
}
