/*
 * Keeps one process-wide object that holds SIP and web-service account fields plus a list of codec
 * and feature switches, and mirrors them into a private SharedPreferences file. The constructor
 * only builds the built-in defaults. loadConfiguration must run before configuredSettings has any
 * items, because it merges saved booleans over those defaults and reads the account fields back
 * from preferences. Each update method changes the in-memory state and then calls
 * saveConfiguration with a section name, so only that section is written. getSettingItemFromCode
 * builds a fresh item from an RTP payload code without looking at either list.
 */
package com.evvitix.i91phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneConfigurationManager {

	private static final String TAG = ".PhoneConfigurationMngr";

	// Supported audio codecs
	public static final String	AUDIOCODEC_PCMU = "AUDIOCODEC_PCMU";
	public static final String	AUDIOCODEC_PCMA = "AUDIOCODEC_PCMA";
	public static final String	AUDIOCODEC_GSM = "AUDIOCODEC_GSM";
	public static final String	AUDIOCODEC_G722 = "AUDIOCODEC_G722";
	public static final String	AUDIOCODEC_ILBC = "AUDIOCODEC_ILBC";
	public static final String	AUDIOCODEC_AMR = "AUDIOCODEC_AMR";
	public static final String	AUDIOCODEC_AMRWB = "AUDIOCODEC_AMRWB";
	public static final String	AUDIOCODEC_SPEEX = "AUDIOCODEC_SPEEX";
	public static final String	AUDIOCODEC_SPEEXWB = "AUDIOCODEC_SPEEXWB";
    public static final String  AUDIOCODEC_OPUS = "AUDIOCODEC_OPUS";
	public static final String	AUDIOCODEC_G729 = "AUDIOCODEC_G729";
	public static final String	AUDIOCODEC_DTMF = "AUDIOCODEC_DTMF";

	// Supported video codecs
	public static final String	VIDEOCODEC_H263 = "VIDEOCODEC_H263";
	public static final String	VIDEOCODEC_H263_1998 = "VIDEOCODEC_H263_1998";
	public static final String	VIDEOCODEC_H264 = "VIDEOCODEC_H264";

	// Supported features
	public static final String FEATURE_VAD = "FEATURE_VAD";
	public static final String FEATURE_AEC = "FEATURE_AEC";
	public static final String FEATURE_ANS = "FEATURE_ANS";
	public static final String FEATURE_AGC = "FEATURE_AGC";
	public static final String FEATURE_CNG = "FEATURE_CNG";
	public static final String FEATURE_DTMFINFO = "FEATURE_DTMFINFO";

	private static final String PREF_NAME = "com.evvitix.i91phone.configuration";

	public static final String WS_USER = "WS_USER";
	public static final String WS_PASS = "WS_PASS";
	public static final String SIP_USERNAME = "SIP_USERNAME";
	public static final String SIP_PASSWORD = "SIP_PASSWORD";
	public static final String SIP_SERVER = "SIP_SERVER";
	public static final String SIP_PORT = "SIP_PORT";
	public static final String SIP_DOMAIN = "SIP_DOMAIN";
	public static final String SIP_AUTHNAME = "SIP_AUTHNAME";
	public static final String SIP_STATUS = "SIP_STATUS";

	private Context context;
	private SharedPreferences prefs;

	/**
	 * Created lazily in getInstance and read and written only while sLock is held.
	 */
	static PhoneConfigurationManager sInstance;
	static final Object sLock = new Object();

	// TODO: put in textConstants file
	private static String sWSUser = "";
	private static String sWSPassword = "";
	private static String sUser = "";
	private static String sPassword = "";
	private static String sServer = "";
	/**
	 * 5060 is also the fallback in loadConfiguration and the value saveConfiguration writes when
	 * the port is null.
	 */
	private static String sPort = "5060";
	private static String sDomain = "";
	private static String sAuthName = "";

	/**
	 * getUserStatus returns this until loadConfiguration or updateUserStatus replaces it;
	 * loadConfiguration also falls back to 301 when nothing is saved.
	 */
	private static int sStatus = 301;

	/**
	 * defaultSettings is filled once in the constructor and then only read. configuredSettings is
	 * empty until loadConfiguration runs, and both loadConfiguration and updateSettingItem replace
	 * it with a new list.
	 */
	private ArrayList<SettingItem> defaultSettings = new ArrayList<SettingItem>();
	private ArrayList<SettingItem> configuredSettings = new ArrayList<SettingItem>();

	/**
	 * Gets or creates the singleton instance of {@link PhoneConfigurationManager}.
	 */
	public static PhoneConfigurationManager getInstance(Context context) {
		synchronized(sLock) {
			if (sInstance == null) {
				// Storing the application context means the singleton holds no reference to the
				// caller's activity.
				sInstance =  new PhoneConfigurationManager(context.getApplicationContext());
			}
			return sInstance;
		}
	}

	private PhoneConfigurationManager(Context aContext) {

		Log.v(TAG, "PhoneConfigurationManager initialization");

		context = aContext;
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		// supported audio codecs:
		// type, code (RTP payload type), preference name, description,
		// default, visible
		// TODO: manage default and visible lists in one file
		defaultSettings.add(new SettingItem("audio",  8, AUDIOCODEC_PCMA, "PCM A", true, true));
		// Insertion order here becomes the order of configuredSettings. The fifth argument is only
		// the default and applies when no boolean is saved under the preference name.
		defaultSettings.add(new SettingItem("audio",  0, AUDIOCODEC_PCMU, "PCM U", true, true));
		defaultSettings.add(new SettingItem("audio",  3, AUDIOCODEC_GSM, "GSM", false, true));
		defaultSettings.add(new SettingItem("audio",  9, AUDIOCODEC_G722, "G.722", false, true));
		defaultSettings.add(new SettingItem("audio", 97, AUDIOCODEC_ILBC, "ILBC", false, true));
		defaultSettings.add(new SettingItem("audio", 98, AUDIOCODEC_AMR, "AMR", false, true));
		defaultSettings.add(new SettingItem("audio", 99, AUDIOCODEC_AMRWB, "AMR WB", false, true));
		defaultSettings.add(new SettingItem("audio", 100, AUDIOCODEC_SPEEX, "SPEEX", false, true));
		defaultSettings.add(new SettingItem("audio", 102, AUDIOCODEC_SPEEXWB, "SPEEX WB", false, true));
        defaultSettings.add(new SettingItem("audio", 105, AUDIOCODEC_OPUS, "OPUS", false, true));

		defaultSettings.add(new SettingItem("audio", 18, AUDIOCODEC_G729, "G.729", true, true));
		// DTMF is hidden because show is false, and getSettingItemFromCode has no case for 101.
		defaultSettings.add(new SettingItem("audio", 101, AUDIOCODEC_DTMF, "DTMF", false, false));

		// supported video codecs:
		// type, code (RTP payload type), preference name, description,
		// default, visible
		// TODO: manage default and visible lists in one file

		defaultSettings.add(new SettingItem("video",	34, VIDEOCODEC_H263, "H.263", false, true));
		defaultSettings.add(new SettingItem("video",  115, VIDEOCODEC_H263_1998, "H.263 1998", false, true));
		defaultSettings.add(new SettingItem("video",  125, VIDEOCODEC_H264, "H.264", true, true));

		// supported features
		defaultSettings.add(new SettingItem("feature",	-1, FEATURE_VAD, "VAD", false, false));
		defaultSettings.add(new SettingItem("feature",	-1, FEATURE_AEC, "AEC", true, false));
		defaultSettings.add(new SettingItem("feature",	-1, FEATURE_ANS, "ANS", false, false));
		defaultSettings.add(new SettingItem("feature",	-1, FEATURE_AGC, "AGC", true, false));
		defaultSettings.add(new SettingItem("feature",	-1, FEATURE_CNG, "CNG", false, false));
		defaultSettings.add(new SettingItem("feature",	-1, FEATURE_DTMFINFO, "DTMF INFO", false, false));
	}

	//
	// Load from persistence
	//
	public void loadConfiguration() {

		Log.v(TAG, "update");

		// Default list + saved configuration
		configuredSettings = new ArrayList<SettingItem>();

		for (SettingItem c : defaultSettings) {
			// The saved boolean wins over the default. For example, PCMA defaults to true, but if
			// false is stored under AUDIOCODEC_PCMA its copy is false. Copies are made so
			// defaultSettings itself never changes.
			configuredSettings.add(new SettingItem(c.type, c.code, c.prefName, c.description, prefs.getBoolean(c.prefName, c.enabled), c.show));
		}

		// Get user configuration
		sWSUser = prefs.getString(WS_USER, "");
		sWSPassword = prefs.getString(WS_PASS, "");
		sUser = prefs.getString(SIP_USERNAME, "");
		sPassword = prefs.getString(SIP_PASSWORD, "");
		sServer = prefs.getString(SIP_SERVER, "");
		sPort = prefs.getString(SIP_PORT, "5060");
		sDomain = prefs.getString(SIP_DOMAIN, "");
		sAuthName= prefs.getString(SIP_AUTHNAME, "");
		sStatus = prefs.getInt(SIP_STATUS, 301);
	}

	//
	// Save in persistence
	//
	public void saveConfiguration(String setting) {

		Log.v(TAG, "saveConfiguration");

		SharedPreferences.Editor prefsEdit = prefs.edit();

		// setting selects "all", "status", "user" or "codecs". Any other value writes nothing but
		// still commits, and a null setting throws NullPointerException from equals.
		if (setting.equals("all") || setting.equals("status"))
			prefsEdit.putInt(SIP_STATUS, sStatus);

		if (setting.equals("all") || setting.equals("user")) {
			Log.v(TAG, "WS_USER: " + sWSUser);

			// A null field is skipped, so the value already stored under its key stays. The port
			// is the exception and falls back to "5060".
			if (sWSUser != null)
				prefsEdit.putString(WS_USER, sWSUser);

			if (sWSPassword != null)
				prefsEdit.putString(WS_PASS, sWSPassword);

			if (sUser != null)
				prefsEdit.putString(PhoneConfigurationManager.SIP_USERNAME, sUser);

			if (sPassword != null)
				prefsEdit.putString(PhoneConfigurationManager.SIP_PASSWORD, sPassword);

			if (sServer != null)
				prefsEdit.putString(PhoneConfigurationManager.SIP_SERVER, sServer);

			if (sPort != null)
				prefsEdit.putString(PhoneConfigurationManager.SIP_PORT, sPort);
			else
				prefsEdit.putString(PhoneConfigurationManager.SIP_PORT, "5060");

			if (sDomain != null)
				prefsEdit.putString(PhoneConfigurationManager.SIP_DOMAIN, sDomain);

			if (sAuthName != null)
				prefsEdit.putString(PhoneConfigurationManager.SIP_AUTHNAME, sAuthName);
		}

		if (setting.equals("all") || setting.equals("codecs")) {
			// Writes the enabled flag of each configured item under its preference name. If
			// loadConfiguration has not run, the list is empty and nothing is written.
			for (SettingItem c : configuredSettings) {
				prefsEdit.putBoolean(c.prefName, c.enabled);
			}
		}

		// commit writes synchronously on the calling thread.
		prefsEdit.commit();
	}

	public HashMap<String, String> getConfiguredUser() {

		Log.v(TAG, "getConfiguredUser: " + sWSUser);

		// A new map is built on each call, so putting into it does not change the static fields.
		// It includes both password values.
		HashMap<String, String> userConfig = new HashMap<String, String>();

		userConfig.put(WS_USER, sWSUser);
		userConfig.put(WS_PASS, sWSPassword);
		userConfig.put(SIP_USERNAME, sUser);
		userConfig.put(SIP_PASSWORD, sPassword);
		userConfig.put(SIP_SERVER, sServer);
		userConfig.put(SIP_PORT, sPort);
		userConfig.put(SIP_DOMAIN, sDomain);
		userConfig.put(SIP_AUTHNAME, sAuthName);

		return userConfig;
	}

	public int getUserStatus() {

		Log.v(TAG, "getUserStatus");

		return sStatus;
	}

	public ArrayList<SettingItem> getConfiguredSettings() {

		Log.v(TAG, "getConfiguredSettings");

		// Returns the live list. updateSettingItem later swaps in a new list, so a reference kept
		// from an earlier call no longer reflects changes.
		return configuredSettings;
	}

	public void updateUserConfiguration(HashMap<String, String> user) {

		Log.v(TAG, "updateUserConfiguration");

		// A key that is absent or mapped to null leaves its field unchanged, while an empty string
		// does overwrite it. For example, a map holding only SIP_PORT "5070" changes only the
		// port.
		String tWSUser = user.get(WS_USER);
		if (tWSUser != null)
			sWSUser = tWSUser;

		String tWSPassword = user.get(WS_PASS);
		if (tWSPassword != null)
			sWSPassword = tWSPassword;

		String tUser = user.get(SIP_USERNAME);
		if (tUser != null)
			sUser = tUser;

		String tPassword = user.get(SIP_PASSWORD);
		if (tPassword != null)
			sPassword = tPassword;

		String tServer = user.get(SIP_SERVER);
		if (tServer != null)
			sServer = tServer;

		String tPort = user.get(SIP_PORT);
		if (tPort != null)
			sPort = tPort;

		String tDomain = user.get(SIP_DOMAIN);
		if (tDomain != null)
			sDomain = tDomain;

		String tAuthName = user.get(SIP_AUTHNAME);
		if (tAuthName != null)
			sAuthName = tAuthName;

		Log.v(TAG, "WS_USER: " + sWSUser);

		// Only the user section is persisted; status and codec switches stay as they are in
		// preferences.
		saveConfiguration("user");
	}

	public void updateUserStatus(int status) {

		Log.v(TAG, "updateUserStatus: " + status);

		sStatus = status;

		// Writes only SIP_STATUS.
		saveConfiguration("status");

	}

	public SettingItem getSettingItemFromCode(int code, boolean enabled) {

		Log.v(TAG, "getSettingItemFromCode: " + code);

		SettingItem item = null;

		// The cases mirror the audio and video entries from the constructor, except 101. Codes -1
		// and unknown codes give null. The enabled flag comes from the argument, not from
		// preferences.
		switch(code) {
		case 8:
			item = new SettingItem("audio",  8, AUDIOCODEC_PCMA, "PCM A", enabled, true);
			break;
		case 0:
			item = new SettingItem("audio",  0, AUDIOCODEC_PCMU, "PCM U", enabled, true);
			break;
		case 3:
			item = new SettingItem("audio",  3, AUDIOCODEC_GSM, "GSM", enabled, true);
			break;
		case 9:
			item = new SettingItem("audio",  9, AUDIOCODEC_G722, "G.722", enabled, true);
			break;
		case 97:
			item = new SettingItem("audio", 97, AUDIOCODEC_ILBC, "ILBC", enabled, true);
			break;
		case 98:
			item = new SettingItem("audio", 98, AUDIOCODEC_AMR, "AMR", enabled, true);
			break;
		case 99:
			item = new SettingItem("audio", 99, AUDIOCODEC_AMRWB, "AMR WB", enabled, true);
			break;
		case 100:
			item = new SettingItem("audio", 100, AUDIOCODEC_SPEEX, "SPEEX", enabled, true);
			break;
		case 102:
			item = new SettingItem("audio", 102, AUDIOCODEC_SPEEXWB, "SPEEX WB", enabled, true);
			break;
        case 105:
            item = new SettingItem("audio", 105, AUDIOCODEC_OPUS, "OPUS", enabled, true);
            break;

		case 18:
			item = new SettingItem("audio", 18, AUDIOCODEC_G729, "G.729", enabled, true);
			break;
		case 34:
			item = new SettingItem("video",	34, VIDEOCODEC_H263, "H.263", enabled, true);
			break;
		case 115:
			item = new SettingItem("video",  115, VIDEOCODEC_H263_1998, "H.263 1998", enabled, true);
			break;
		case 125:
			item = new SettingItem("video",  125, VIDEOCODEC_H264, "H.264", enabled, true);
			break;
		}

		return item;
	}

	public void updateSettingItem(int aCode, boolean aEnabled) {

		Log.v(TAG, "updateSettingItem " + aCode);

		// Rebuilds the whole list instead of mutating items, and every item with a matching code
		// is changed. For example, (18, false) turns G.729 off and copies the other items
		// unchanged.
		ArrayList<SettingItem> updatedSettings = new ArrayList<SettingItem>();

		for (SettingItem c : configuredSettings) {

			boolean enabled = c.enabled;
			if (c.code == aCode) {
				enabled = aEnabled;
			}

			updatedSettings.add(new SettingItem(c.type, c.code, c.prefName, c.description, enabled, c.show));
		}

		configuredSettings = updatedSettings;

		// Persists every codec and feature flag, not just the one that changed.
		saveConfiguration("codecs");
	}
}
