/*
 * A dialpad screen for a phone app that builds a destination number from key taps and mirrors the
 * state of the current call. Arguments packed by newInstance are unpacked in onCreate, views are
 * wired in onCreateView, and onActivityCreated runs updateUI so the buttons match currentCall.
 * Later the host pushes new state through update and the call event methods. User actions go out
 * through the host activity's OnFragmentInteractionListener, which is cast in onAttach and cleared
 * in onDetach. Proximity readings dim the window and lock the buttons during a connected call.
 */
package com.evvitix.i91phone;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DialpadFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class DialpadFragment extends Fragment {
	private final static String TAG = ".DialpadFragment";

	private HashMap<String, String> userConfig;
	/**
	 * Null means no call. Otherwise updateUI reads the keys mute, speaker and hold (compared with
	 * "true"), status (idle, progress, ringing or connected) and remoteNumber.
	 */
	private HashMap<String, String> currentCall;
	private int userStatus;
	
	private Button btn1, btn2, btn3, btn4, btn5, btn6, 
				btn7, btn8, btn9, btnS, btn0, btnP, btnCall;
	private TextView destination;
	
	private ImageButton mute, speaker, hold, delete;
	private LinearLayout inCallOptions;
	private Chronometer duration;
	/**
	 * When true, the next digit clears the displayed number before appending. It starts true and
	 * callDisconnected sets it true again; a digit, a delete or a long-press delete sets it false.
	 */
	private boolean allowDestinationRewrite = true;
	
	private boolean isMuted = false;
	private boolean isOnSpeaker = false;
	private boolean isOnHold = false;
	
	/**
	 * A list of touchable views taken once in onCreateView, which proximityChanged walks to lock
	 * or unlock the buttons.
	 */
	private ArrayList<View> touchables;
	
    OnFragmentInteractionListener mCallback;
    
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DialpadFragment.
     */
    public static DialpadFragment newInstance(HashMap<String, String> userConfig,
    								int userStatus, HashMap<String, String> currentCall) {
    	Log.v(TAG,"newInstance");
    	DialpadFragment fragment = new DialpadFragment();
    	// The keys here must match the ones read back in onCreate. A null currentCall round-trips
    	// as null, which updateUI treats as no call.
    	Bundle args = new Bundle();
    	args.putSerializable("userConfig", userConfig);
    	args.putInt("userStatus", userStatus);
    	args.putSerializable("currentCall", currentCall);
        fragment.setArguments(args);
        return fragment;
    }

    public DialpadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");

        // Without arguments both maps stay null and userStatus stays 0, so updateUI shows the idle
        // dialpad.
        if (getArguments() != null) {
        	userConfig = (HashMap<String, String>) getArguments().getSerializable("userConfig");
        	userStatus = getArguments().getInt("userStatus");
        	currentCall = (HashMap<String, String>) getArguments().getSerializable("currentCall");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    						Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	Log.v(TAG,"onCreateView");
    	final View rootView = inflater.inflate(R.layout.fragment_dialpad, container, false);
    	
    	// One typeface is loaded per view creation and shared by every key, the call button, the
    	// number display and the timer.
    	Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");
    	
    	btn1 = (Button)rootView.findViewById(R.id.btn_1);
    	btn1.setTypeface(font);
    	btn2 = (Button)rootView.findViewById(R.id.btn_2);
    	btn2.setTypeface(font);
    	btn3 = (Button)rootView.findViewById(R.id.btn_3);
    	btn3.setTypeface(font);
    	btn4 = (Button)rootView.findViewById(R.id.btn_4);
    	btn4.setTypeface(font);
    	btn5 = (Button)rootView.findViewById(R.id.btn_5);
    	btn5.setTypeface(font);
    	btn6 = (Button)rootView.findViewById(R.id.btn_6);
    	btn6.setTypeface(font);
    	btn7 = (Button)rootView.findViewById(R.id.btn_7);
    	btn7.setTypeface(font);
    	btn8 = (Button)rootView.findViewById(R.id.btn_8);
    	btn8.setTypeface(font);
    	btn9 = (Button)rootView.findViewById(R.id.btn_9);
    	btn9.setTypeface(font);
    	btnS = (Button)rootView.findViewById(R.id.btn_star);
    	btnS.setTypeface(font);
    	btn0 = (Button)rootView.findViewById(R.id.btn_0);
    	btn0.setTypeface(font);
    	btnP = (Button)rootView.findViewById(R.id.btn_pund);
    	btnP.setTypeface(font);
    	// One listener serves all twelve keys. Each key's character comes from its view tag, and
    	// numberOnClick maps the tags "s" and "p" to "*" and "#".
    	OnClickListener numpadClickListener = new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			numberOnClick(v.getTag());
    		}
    	};
    	btn1.setOnClickListener(numpadClickListener);
    	btn2.setOnClickListener(numpadClickListener);
    	btn3.setOnClickListener(numpadClickListener);
    	btn4.setOnClickListener(numpadClickListener);
    	btn5.setOnClickListener(numpadClickListener);
    	btn6.setOnClickListener(numpadClickListener);
    	btn7.setOnClickListener(numpadClickListener);
    	btn8.setOnClickListener(numpadClickListener);
    	btn9.setOnClickListener(numpadClickListener);
    	btnS.setOnClickListener(numpadClickListener);
    	btn0.setOnClickListener(numpadClickListener);
    	btnP.setOnClickListener(numpadClickListener);
    	
    	btnCall = (Button)rootView.findViewById(R.id.btn_call);
    	btnCall.setTypeface(font);
    	btnCall.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			dialOnClick();
    		}
    	});
    	
    	destination = (TextView)rootView.findViewById(R.id.destination);
    	destination.setTypeface(font, Typeface.BOLD);

    	duration = (Chronometer)rootView.findViewById(R.id.duration);
    	duration.setTypeface(font, Typeface.BOLD);
    	duration.setVisibility(View.GONE);
    	
    	delete = (ImageButton)rootView.findViewById(R.id.delete);
    	delete.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			// Any delete locks the shown text, so the next digit appends to it instead of
    			// replacing it.
    			if (allowDestinationRewrite == true) allowDestinationRewrite = false;
    			CharSequence d = destination.getText();
    			// The length guard makes delete on an empty display do nothing. For example, "123"
    			// becomes "12".
    			if (d.length() > 0) {
    				d = d.subSequence(0, d.length()-1);
    				destination.setText(d);
    			}
    		}
    	});
    	delete.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				// A long press clears the whole number and also stops the next digit from clearing
				// it a second time.
				if (allowDestinationRewrite == true) allowDestinationRewrite = false;
    			destination.setText("");
				return true;
			}
    	});
    	
    	inCallOptions = (LinearLayout)rootView.findViewById(R.id.in_call_options);

    	mute = (ImageButton)rootView.findViewById(R.id.mute);
    	mute.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			setMute(!isMuted);
    		}
    	});

    	speaker = (ImageButton)rootView.findViewById(R.id.speaker);
    	speaker.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			setSpeaker(!isOnSpeaker);
    		}
    	});
    	
    	hold = (ImageButton)rootView.findViewById(R.id.hold);
    	hold.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			setHold(!isOnHold);
    		}
    	});
    	
    	// The list is taken after every view has been looked up, so it holds only views that are
    	// touchable at this moment.
    	touchables = rootView.getTouchables();

        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Log.v(TAG,"onActivityCreated");
    	// updateUI touches views created in onCreateView, so it runs here, after the view exists.
    	updateUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            mCallback = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every handler that calls mCallback assumes the fragment is attached.
        mCallback = null;
    }

    private void updateUI(){
    	Log.v(TAG,"updateUI");
    	
    	// With no call, the three toggles are reset to off and the button shows CALL.
    	if (currentCall == null) {
    		
    		isMuted = false;
    		mute.setImageResource(R.drawable.mute_off);
    		
    		isOnSpeaker = false;
    		speaker.setImageResource(R.drawable.speaker_off);
    		
    		isOnHold = false;
    		hold.setImageResource(R.drawable.hold_off);
    		
    		btnCall.setBackgroundResource(R.drawable.button_call);
    		btnCall.setText(R.string.CALL);
    		inCallOptions.setVisibility(View.GONE);
    		duration.setVisibility(View.GONE);
    		
    	}else{
    		
    		// A non-null call must carry all of these keys, because equals is called on each
    		// value.
    		isMuted = (currentCall.get("mute").equals("true")) ? true : false;
    		if (isMuted == true) mute.setImageResource(R.drawable.mute_on);
    		else mute.setImageResource(R.drawable.mute_off);
    		
    		isOnSpeaker = (currentCall.get("speaker").equals("true")) ? true : false;
    		if (isOnSpeaker == true) speaker.setImageResource(R.drawable.speaker_on);
    		else speaker.setImageResource(R.drawable.speaker_off);
    		
    		isOnHold = (currentCall.get("hold").equals("true")) ? true : false;
    		if (isOnHold == true) hold.setImageResource(R.drawable.hold_on);
    		else hold.setImageResource(R.drawable.hold_off);
    		
    		// Idle looks like no call, except that the toggle icons keep the values read from the
    		// map above.
    		if (currentCall.get("status").equals("idle")) {
    			btnCall.setBackgroundResource(R.drawable.button_call);
    			btnCall.setText(R.string.CALL);
    			inCallOptions.setVisibility(View.GONE);
    			duration.setVisibility(View.GONE);
    		}else {
    			btnCall.setBackgroundResource(R.drawable.button_cancel);
    			btnCall.setText(R.string.HANGUP);
    			// Any non-idle status puts the remote party's number in the display, replacing
    			// what was typed.
    			updateDestinationNumber(currentCall.get("remoteNumber"));
    			
    			// The options and the timer appear only for statuses other than progress and
    			// ringing, for example connected.
    			if (currentCall.get("status").equals("progress") || currentCall.get("status").equals("ringing")) {
    				inCallOptions.setVisibility(View.GONE);
    				duration.setVisibility(View.GONE);
    			}else{
    				inCallOptions.setVisibility(View.VISIBLE);
    				duration.setVisibility(View.VISIBLE);
    			}
    		}
    		
    	}
    }
    
    /**
     * Replaces all held state at once and redraws. A null call returns the screen to the idle
     * dialpad.
     */
    public void update(HashMap<String, String> user, int status, HashMap<String, String> call) {
    	Log.v(TAG,"update");
    	userConfig = user;
    	userStatus = status;
    	currentCall = call;
    	updateUI();
    }
    
    private void numberOnClick(Object tag){
    	Log.v(TAG,"numberOnClick");
    	// After a call ends, the old number stays until a key is pressed. With "5551234" shown,
    	// pressing 9 leaves "9".
    	if (allowDestinationRewrite == true) {
    		destination.setText("");
    		allowDestinationRewrite = false;
    	}

		if (tag.equals("s")){
			tag = "*";
		} else if (tag.equals("p")) {
			tag = "#";
		}

    	destination.setText( destination.getText().toString() + tag );
    	// During a connected call the key is both appended to the display and sent as a tone,
    	// using the already mapped character.
    	if (currentCall != null && currentCall.get("status").equals("connected")) {
    		mCallback.sendDtmf(tag.toString());
    	}
    }
    
    private void dialOnClick(){
    	Log.v(TAG,"dialOnClick");
		// The single call button hangs up when any non-idle call exists; otherwise it dials the
		// displayed text.
		if (currentCall != null && !currentCall.get("status").equals("idle")) {
			mCallback.disconnectCall();
		} else {
			callDestination(destination.getText().toString());
		}
    }
    
    private void setMute(boolean status){
    	Log.v(TAG,"setMute");
    	// The listener returns nothing, so the local flag and the icon follow the requested state
    	// directly.
    	mCallback.setMute(status);
        isMuted = status;
		if (isMuted == true) mute.setImageResource(R.drawable.mute_on);
		else mute.setImageResource(R.drawable.mute_off);
    }
    
    private void setSpeaker(boolean status){
    	Log.v(TAG,"setSpeaker");
    	// Same order as setMute: the host is told first, then the flag and the icon change.
    	mCallback.setSpeaker(status);
        isOnSpeaker = status;
		if (isOnSpeaker == true) speaker.setImageResource(R.drawable.speaker_on);
		else speaker.setImageResource(R.drawable.speaker_off);
    }
    
    private void setHold(boolean status){
    	Log.v(TAG,"setHold");
    	// Same order as setMute, applied to hold.
    	mCallback.setHold(status);
        isOnHold = status;
		if (isOnHold == true) hold.setImageResource(R.drawable.hold_on);
		else hold.setImageResource(R.drawable.hold_off);
    }
    
    public void callFailed(){
    	Log.v(TAG,"callFailed");
		// The toast uses the activity's application context, so this needs the fragment to be
		// attached.
		Toast.makeText(getActivity().getApplicationContext(), R.string.call_failed, Toast.LENGTH_LONG).show();
    }
    
    public void callRinging(){
    	Log.v(TAG,"callRinging");
    }
    
    public void callConnected(){
    	Log.v(TAG,"callConnected");
		// Setting the base to the current elapsed time makes the timer count up from zero at
		// connect.
		duration.setBase(SystemClock.elapsedRealtime());
		duration.start();
		duration.setVisibility(View.VISIBLE);
    }
    
    public void callDisconnected(){
    	Log.v(TAG,"callDisconnected");
		// Stopping freezes the count and hiding removes it; the next callConnected resets the
		// base.
		duration.stop();
		duration.setVisibility(View.GONE);
		// The number of the call that ended stays shown until the next digit replaces it.
		allowDestinationRewrite = true;
    }
    
    public void incomingCall(){
    	Log.v(TAG,"incomingCall");
    }
    
    public void callDestination(String destination){
    	Log.v(TAG,"placeCallFromHistory");
    	// An empty number is ignored, so CALL with a blank display sends nothing to the host.
    	if (destination.length() > 0) {
    		mCallback.placeCall(destination);
    	}
    }
    
    public void proximityChanged(float distance){
		// Readings below the threshold count as near. With the default of 1, a reading of 0 dims
		// and locks the screen. When SipService.deviceManufacturer is "motorola" the threshold is
		// 3.1, so a reading of 3.0 also counts as near.
		float distanceThreshold = 1;
		if (SipService.deviceManufacturer.equals("motorola")) {
			distanceThreshold = 3.1f;
		}
		float brightness;
		// Only disable touch events if proximity is NEAR and there is an active call
		if (distance < distanceThreshold && currentCall!=null && currentCall.get("status").equals("connected")) {
			brightness = .001f;
			// Only Button and ImageButton views from the snapshot are locked; other touchable
			// views stay clickable.
			for(View touchable : touchables){
				if (touchable instanceof Button || touchable instanceof ImageButton)
					touchable.setClickable(false);
			}	
			// The three toggles are set explicitly in addition to the loop.
			mute.setClickable(false);
			speaker.setClickable(false);
			hold.setClickable(false);
    	}else{
    		// BRIGHTNESS_OVERRIDE_NONE hands the window back to the system's own brightness,
    		// undoing the near value of .001 set above.
    		brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			for(View touchable : touchables){
				if (touchable instanceof Button || touchable instanceof ImageButton)
					touchable.setClickable(true);
			}	
			mute.setClickable(true);
			speaker.setClickable(true);
			hold.setClickable(true);
    	}
		// Brightness is applied only above the Jelly Bean API level, while the clickability
		// changes above happen on every version.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			Window w = getActivity().getWindow();
			WindowManager.LayoutParams params = w.getAttributes();
			params.screenBrightness = brightness;
			w.setAttributes(params);
		}
    }
    
    public void updateDestinationNumber(String number){
		String d = destination.getText().toString();
		// The text is written only when it differs from what is already shown.
		if (!d.equals(number)) {
			destination.setText(number);
		}
    }
    
    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
    	/**
    	 * The three toggle methods receive the new state requested by the matching button.
    	 */
    	void setMute(Boolean status);
    	void setSpeaker(Boolean status);
    	void setHold(Boolean status);
        /**
         * Receives the displayed text, and only when it is non-empty.
         */
        void placeCall(String destination);
        /**
         * Called when the call button is pressed while a non-idle call exists.
         */
        void disconnectCall();
		/**
		 * Receives the single key just appended, with "s" and "p" already mapped to "*" and "#".
		 */
		void sendDtmf(String s);
    }

}
