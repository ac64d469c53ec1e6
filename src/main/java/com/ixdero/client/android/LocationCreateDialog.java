/*
 * Shows a dialog with name and phone fields and, when both pass validation, saves a new location
 * row through the ORMLite DAO and then notifies the listener. The positive button is built with no
 * click handler and its real handler is attached in onShow, so a failed check leaves the dialog
 * open with errors on the fields instead of letting the AlertDialog close itself. The database
 * helper obtained in onCreateDialog is kept in a field so validate can read existing locations,
 * and onDestroyView releases it.
 */
package com.ixdero.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.FormValidator.ValidationResult;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

public class LocationCreateDialog extends DialogFragment {

	public interface CreateLocationListener {
		public void onLocationCreated();
	}

	private CreateLocationListener listener;

	private DatabaseHelper dbHelper;

	public void setListener(CreateLocationListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The root is null because the AlertDialog supplies the parent when the view is passed to
		// setView.
		final View dialogView = inflater.inflate(R.layout.dialog_create_location, null);
		final EditText nameField = ((EditText) dialogView.findViewById(R.id.locationName));
		final EditText phoneField = ((EditText) dialogView.findViewById(R.id.locationNumber));

		// Stored in a field rather than a local because validate needs it for the duplicate-name
		// check.
		dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		final RuntimeExceptionDao<LocationsDao, String> locationsDao = dbHelper.getLocationsDao();

		// A null positive listener gives the button the default close-on-click behaviour; onShow
		// replaces that handler so the dialog stays open until input is valid.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setTitle(R.string.audiocontrols_create_title)
				.setView(dialogView).setPositiveButton(R.string.audiocontrols_location_save, null).setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = dialogBuilder.create();
		dialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {
				// AlertDialog creates its buttons only when shown, so getButton is called here
				// rather than right after create.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String locationName = nameField.getText().toString();
						String phone = phoneField.getText().toString();

						// validate reads the fields again and sets their error messages, so
						// nothing is saved and the dialog stays open while either field is
						// rejected.
						boolean valid = validate(nameField, phoneField);
						if (valid) {
							LocationsDao location = new LocationsDao(locationName, phone);
							locationsDao.create(location);

							// The dialog is dismissed before the listener is called, so the
							// listener runs with this dialog already closing.
							dialog.dismiss();
							listener.onLocationCreated();
						}
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Both checks always run so both fields can show errors at once; for example, an empty phone
	 * plus a name already saved gives "required" on the phone, the duplicate message on the name,
	 * and a false result.
	 */
	private boolean validate(EditText nameField, EditText phoneField) {
		String locationName = nameField.getText().toString();
		String phoneNumber = phoneField.getText().toString();

		// Existing names are gathered into a plain string list because FormValidator compares the
		// new name against names, not rows.
		List<LocationsDao> locationsDaoList = LocationsDao.getLocations(dbHelper);
		List<String> locations = new ArrayList<String>();
		for (LocationsDao locationsDao : locationsDaoList) {
			locations.add(locationsDao.getLocation());
		}
		ValidationResult phoneValid = FormValidator.validatePhoneNumber(phoneNumber);
		ValidationResult locationValid = FormValidator.validatePhoneLocation(locationName, locations);

		if (phoneValid != ValidationResult.OK) {
			phoneField.setError(phoneField.getContext().getString(
					(phoneValid == ValidationResult.MISSING ? R.string.required : R.string.invalidPhone)));
		}

		if (locationValid != ValidationResult.OK) {
			nameField.setError(nameField.getContext().getString(
					(locationValid == ValidationResult.MISSING ? R.string.required : R.string.invalidDuplicateLocation)));
		}

		// True only when both results are OK; any other result has already put an error on its
		// field.
		return phoneValid == ValidationResult.OK && locationValid == ValidationResult.OK;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the getHelper in onCreateDialog, which runs once for each view of the dialog.
		OpenHelperManager.releaseHelper();
		super.onDestroyView();
	}

}
