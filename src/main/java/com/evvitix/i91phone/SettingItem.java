package com.evvitix.i91phone;

import java.io.Serializable;

/**
 * One configurable option; serializable so a list of them can be passed in fragment arguments.
 */
public class SettingItem implements Serializable{

	public SettingItem (String aType, int aCode, String aPrefName, String aDescription, boolean aEnabled, boolean aShow) {
		
		type = aType;
		code = aCode;
		prefName = aPrefName;
		description = aDescription;
		enabled = aEnabled;
		show = aShow;
	}
	
	public void enable (){
		enabled = true;
	}
	
	public void disable(){
		enabled = false;
	}
	
	public String type;
	/**
	 * A codec's RTP payload type (-1 for a feature), passed to setCodecStatus when the checkbox
	 * is toggled.
	 */
	public int code;
	public String prefName;
	public String description;
	public boolean enabled;
	public boolean show;
}
