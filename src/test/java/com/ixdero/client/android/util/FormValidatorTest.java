/*
 * Checks FormValidator's static rules for names, phone numbers, location names and chair codes. It
 * also checks the form rule that treats the access number, access code and passcode as one group.
 * The group may be left entirely empty, but once one field is filled, each empty partner gets a
 * Required error on its own view.
 */
package com.ixdero.client.android.util;

import android.widget.EditText;
import android.widget.TextView;

import com.ixdero.client.android.util.FormValidator.ValidationResult;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    @Test
    public void namesPhonesAndLocationNames() {
        assertEquals(ValidationResult.OK, FormValidator.validateName("Mary-Ann O'Neil Jr."));
        assertEquals(ValidationResult.INVALID, FormValidator.validateName("Ann <3"));
        assertEquals(ValidationResult.OK, FormValidator.validatePhoneNumber("+1212-555-0123"));
        assertEquals(ValidationResult.INVALID, FormValidator.validatePhoneNumber("555-0123"));
        // A location name that is already in the list is rejected, so a duplicate name is INVALID.
        assertEquals(ValidationResult.INVALID, FormValidator.validatePhoneLocation("Office", Arrays.asList("Home", "Office")));
        // The passcode contains a letter, and the chair check returns false.
        assertFalse(FormValidator.validateChair("Ann", "2125550123", "18005550100", "1234567", "43a1"));
    }

    @Test
    public void optionalCodesMayAllBeEmptyButNotPartlyFilled() {
        // Three EditText views take the places of access number, access code and passcode, in that
        // order, as the last three view arguments.
        TextView[] codes = new TextView[3];
        for (int i = 0; i < 3; i++) {
            codes[i] = new EditText(RuntimeEnvironment.getApplication());
        }
        assertTrue(FormValidator.validate(null, null, codes[0], codes[1], codes[2], false));
        codes[0].setText("18005550100");
        assertFalse(FormValidator.validate(null, null, codes[0], codes[1], codes[2], false));
        // The filled field gets no error; only its two empty partners are flagged.
        assertNull(codes[0].getError());
        assertEquals("Required", codes[1].getError());
        assertEquals("Required", codes[2].getError());
    }
}
