/*
 * Checks the fields of a conference form: the name, location rows, access number, access code and
 * passcode. Each field check returns OK, MISSING (null or empty) or INVALID. validatePart and
 * validateChair combine these into one boolean. validate runs the same checks on on-screen
 * TextViews, sets or clears each view's error text, and returns whether the form passed. It can
 * also change the form: isNameViewValid writes the trimmed name back into its view before checking
 * it.
 */
package com.ixdero.client.android.util;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormValidator {
	static Logger log = LoggerFactory.getLogger(FormValidator.class);
	
	/**
	 * MISSING means the value was null or empty, and INVALID means a value was given but rejected;
	 * the view code maps these to a "required" message or a field-specific message.
	 */
	public static enum ValidationResult {
		OK, MISSING, INVALID
	};
	
	/**
	 * The checks short-circuit in this order, so evaluation stops at the first field that is not
	 * OK, and the caller cannot tell which field failed.
	 */
	public static boolean validatePart(String name, String phoneNumber, String accessNumber, String accessCode) {
		return validateAccessNumber(accessNumber) == ValidationResult.OK &&
				validateAccessCode(accessCode) == ValidationResult.OK &&
				validateName(name) == ValidationResult.OK &&
				validatePhoneNumber(phoneNumber) == ValidationResult.OK;
	}
	
	/**
	 * The passcode is checked first; only if it passes do the four participant checks run.
	 */
	public static boolean validateChair(String name, String phoneNumber, String accessNumber, String accessCode, String passCode) {
		return validatePasscode(passCode) == ValidationResult.OK &&
				FormValidator.validatePart(name, phoneNumber, accessNumber, accessCode);
	}
	
	public static ValidationResult validateAccessNumber(String accessNumber) {
		ValidationResult result = ValidationResult.OK;
		if (Strings.isNullOrEmpty(accessNumber)) { 
			result = ValidationResult.MISSING;
			log.debug("missing accessNumber: " + accessNumber);
		} else if (!PhoneNumberUtils.isGlobalPhoneNumber(accessNumber)) {
			result = ValidationResult.INVALID;
			log.debug("invalid accessNumber: " + accessNumber);
		} else {
			log.debug("validating accessNumber: " + accessNumber);
		}
		return result;
	}
	
	public static ValidationResult validateAccessCode(String accessCode) {
		ValidationResult result = ValidationResult.OK;
		if (Strings.isNullOrEmpty(accessCode)) { 
			result = ValidationResult.MISSING;
			log.debug("missing accessCode: " + accessCode);
		} else if (!accessCode.matches("[0-9]+")) {
			result = ValidationResult.INVALID;
			log.debug("invalid accessCode: " + accessCode);
		} else {
			log.debug("validating accessCode: " + accessCode);
		}
		return result;
	}
	
	public static ValidationResult validatePasscode(String passCode) {
		ValidationResult result = ValidationResult.OK;
		if (Strings.isNullOrEmpty(passCode)) { 
			result = ValidationResult.MISSING;
			log.debug("missing passCode: " + passCode);
		} else if (!passCode.matches("[0-9]+")) {
			result = ValidationResult.INVALID;
			log.debug("invalid passCode: " + passCode);
		} else {
			log.debug("validating passCode: " + passCode);
		}
		return result;
	}
	
	public static ValidationResult validateName(String name) {
		ValidationResult result = ValidationResult.OK;
		if (Strings.isNullOrEmpty(name)) { 
			result = ValidationResult.MISSING;
			log.debug("missing name: " + name);
		} else if (!name.matches("^[\\p{Alnum}][\\p{Alnum}'. -]*$")) {
			result = ValidationResult.INVALID;
			log.debug("invalid name: " + name);
		} else {
			log.debug("validating name: " + name);
		}
		return result;		
	}
	
	public static ValidationResult validatePhoneNumber(String phoneNumber) {
		ValidationResult result = ValidationResult.OK;
		
		if (Strings.isNullOrEmpty(phoneNumber)) {
			result = ValidationResult.MISSING;
			log.debug("missing phoneNumber: " + phoneNumber);
		} else if (phoneNumber.trim().length() < 9) {
			result = ValidationResult.INVALID;
			log.debug("invalid phoneNumber: " + phoneNumber);
		} else {
			// The format check receives the original, untrimmed string.
			if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
				result = ValidationResult.INVALID;
				log.debug("invalid phoneNumber: " + phoneNumber);				
			} else {
				log.debug("validating phoneNumber: " + phoneNumber);
			}
		}
		return result;
	}
	
	/**
	 * The duplicate check uses List.contains, so it is an exact, case-sensitive match: "Home" and
	 * "home" are not duplicates. The list must not be null when phoneName is non-empty.
	 */
	public static ValidationResult validatePhoneLocation(String phoneName, List<String> existingLocationNames) {
		ValidationResult result = ValidationResult.OK;
		
		if (Strings.isNullOrEmpty(phoneName)) {
			result = ValidationResult.MISSING;
			log.debug("missing phoneName: " + phoneName);
		} else if (existingLocationNames.contains(phoneName)) {
			result = ValidationResult.INVALID;
			log.debug("duplicate phoneName: " + phoneName);
		} else {
			log.debug("validating phoneNumber: " + phoneName);
		}
		return result;
	}
	
	/**
	 * A null view skips that field. allRequired makes empty fields errors; when it is false, blank
	 * fields can pass.
	 */
	public static boolean validate(TextView name, 
			ViewGroup phoneLocations,
			TextView accessNumber, 
			TextView accessCode, 
			TextView passCode, boolean allRequired) {
		boolean success  = true;
		
		if (name != null) {
			// success is still true here, so only the name check decides it.
			if (!(success && isNameViewValid(name, allRequired))) {
				success = false;
			}
		}
		
		if (phoneLocations != null) {
			// If the name already failed, success is false and the && skips the location check, so
			// location rows keep their previous error markers.
			if (!(success && isLocationsViewValid(phoneLocations, allRequired))) {
				success = false;
			}
		}
		
		// A field whose view is null counts as OK in the comparison below.
		ValidationResult resultAccessNumber = ValidationResult.OK;
		ValidationResult resultAccessCode = ValidationResult.OK;
		ValidationResult resultPassCode = ValidationResult.OK;
		if (accessNumber != null) { resultAccessNumber = FormValidator.validateAccessNumber(accessNumber.getText().toString()); }
		if (accessCode != null ) { resultAccessCode = FormValidator.validateAccessCode(accessCode.getText().toString()); }
		if (passCode != null ) { resultPassCode = FormValidator.validatePasscode(passCode.getText().toString());}
		// The three results can only be equal with the access number not INVALID if all are OK or
		// all are MISSING. With three blank views, all are MISSING, so the errors are cleared and
		// success stays unchanged. With only the code filled (MISSING, OK, MISSING), the else
		// branch marks the number and passcode as required.
		if (!allRequired && resultAccessNumber != ValidationResult.INVALID && (resultAccessNumber == resultAccessCode && resultAccessCode == resultPassCode)) {
			if (accessNumber != null) { accessNumber.setError(null); }
			if (accessCode != null) { accessCode.setError(null); }
			if (passCode != null) { passCode.setError(null); }
		} else {
			if (accessNumber != null) {
				if (resultAccessNumber != ValidationResult.OK) {
					accessNumber.setError(accessNumber.getContext().getString(resultAccessNumber == ValidationResult.MISSING ? R.string.required : R.string.invalidAN));
					success = false;
				} else {
					accessNumber.setError(null);
				}
			}
	
			if (accessCode != null) {
				if (resultAccessCode != ValidationResult.OK) {
					accessCode.setError(accessCode.getContext().getString(resultAccessCode == ValidationResult.MISSING ? R.string.required : R.string.invalidAC));
					success = false;
				} else {
					accessCode.setError(null);
				}
			}
	
			if (passCode!= null) {
				if (resultPassCode != ValidationResult.OK) {
					passCode.setError(passCode.getContext().getString(resultPassCode == ValidationResult.MISSING ? R.string.required : R.string.invalidPasscode));
					success = false;
				} else {
					passCode.setError(null);
				}
			}
		}
		return success;
	}
	
	/**
	 * An empty name is only an error when allRequired is set; an INVALID name is always an error.
	 */
	protected static boolean isNameViewValid(TextView nameView, boolean allRequired) {
		boolean success = true;
		log.debug("testing name view for validity: " + nameView.getText());
		// The trimmed text is written back into the view, so leading or trailing spaces are
		// removed from the form itself, and the name check then sees the trimmed value.
		nameView.setText(nameView.getText().toString().trim());
		log.debug("name view after trim: " + nameView.getText());
		ValidationResult resultName = validateName(nameView.getText().toString());
		if (resultName == ValidationResult.INVALID || (allRequired && resultName == ValidationResult.MISSING)) {
			nameView.setError(nameView.getContext().getString(resultName == ValidationResult.MISSING ? R.string.required : R.string.invalidName));
			success = false;
		} else {
			nameView.setError(null);
		}
		return success;
	}
	
	/**
	 * Checks each row under locationViews for a location name and phone number. A row with both
	 * fields blank is skipped, and its error markers are left as they are. The first row is not
	 * skipped when allRequired is set.
	 */
	private static boolean isLocationsViewValid(ViewGroup locationViews, boolean allRequired) {
		boolean success = true;
		
		List<String> currentLocationNames = new ArrayList<String>(locationViews.getChildCount());
		
		for (int i = 0; i < locationViews.getChildCount(); i++) {
			View locationView = locationViews.getChildAt(i);
			// Each child is expected to contain both views with these ids.
			TextView nameView = (TextView)locationView.findViewById(R.id.locationPhoneLocation);
			TextView phoneView = (TextView)locationView.findViewById(R.id.locationPhoneNumber);
			
			ValidationResult phoneNumberResult = FormValidator.validatePhoneNumber(phoneView.getText().toString());
			ValidationResult locationNameResult =  FormValidator.validatePhoneLocation(nameView.getText().toString(), currentLocationNames);
			// The name is added only after its own check, so the first "Home" passes and a later
			// "Home" row is flagged as a duplicate. Empty names return MISSING before contains is
			// called, so blank rows never count as duplicates.
			currentLocationNames.add(nameView.getText().toString());
			// A row is validated if it is the required first row or either of its fields is
			// filled; a row with only a phone number therefore gets a "required" error on its
			// name.
			if ((i == 0 && allRequired) || phoneNumberResult != ValidationResult.MISSING  || locationNameResult != ValidationResult.MISSING ){
				if ((locationNameResult == ValidationResult.MISSING || locationNameResult == ValidationResult.INVALID)){
					nameView.setError(nameView.getContext().getString(locationNameResult == ValidationResult.MISSING ? R.string.required : R.string.invalidDuplicateLocation));
					success = false;
				}
				else {
					nameView.setError(null);
				}
	
				if (phoneNumberResult == ValidationResult.INVALID || phoneNumberResult == ValidationResult.MISSING) {
					phoneView.setError(phoneView.getContext().getString(phoneNumberResult == ValidationResult.MISSING ? R.string.required : R.string.invalidPhone));
					success = false;
				}
				else {
					phoneView.setError(null);
				}
			}
		}
		return success;
	}
}
