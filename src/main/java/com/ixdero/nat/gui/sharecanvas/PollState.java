/*
 * Holds the viewer's current selections for one poll, the radio choice, checkbox flags and free
 * text, which the displays read while drawing.
 */
package com.ixdero.nat.gui.sharecanvas;

import java.util.HashMap;
import java.util.logging.Logger;

public class PollState {
	
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(PollState.class.getName());
	
	private String radioChoice = "";
	private HashMap<String,Boolean> checkboxChoices = new HashMap<String,Boolean>();
	private HashMap<String,String> opinionChoices = new HashMap<String,String>();
	private String textChoice = "";
	
	public String getRadioValue() {
		return radioChoice;
	}
	
	public void setCheckboxValue(String checkboxName,boolean value) {
		checkboxChoices.put(checkboxName, value);
	}
	
	public boolean getCheckboxValue(String checkboxName) {
		// A checkbox seen for the first time is stored as false, so reading a value also registers
		// it.
		if(!checkboxChoices.containsKey(checkboxName))
			setCheckboxValue(checkboxName, false);
		return checkboxChoices.get(checkboxName);
	}
	
	public String getTextValue() {
		return textChoice;
	}
}
