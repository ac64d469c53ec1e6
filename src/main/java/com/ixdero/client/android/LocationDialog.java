/*
 * Offers the saved location names plus a trailing "add location" entry as a tap list, and reports
 * the choice to the listener. With n stored locations the list holds n + 1 items: indices 0 to n -
 * 1 map straight to rows, and index n means create a new one. The database helper is released as
 * soon as the rows are loaded, since only the in-memory list is used after that.
 */
package com.ixdero.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LocationDialog extends DialogFragment {

	public interface LocationDialogListener {
		public void onLocationSelected(DialogFragment dialog, LocationsDao selected);

		public void onCreateNewLocationSelected(DialogFragment dialog);
	}

	private LocationDialogListener dialogListener;

	public void setDialogListener(LocationDialogListener mListener) {
		this.dialogListener = mListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DatabaseHelper db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);

		final List<LocationsDao> locationsDaoList = db.getLocationsDao().queryForAll();
		// Released right away because the click handler works only from locationsDaoList, not from
		// the database.
		OpenHelperManager.releaseHelper();

		// One slot more than the row count, for the create entry that goes last.
		CharSequence[] items = new CharSequence[locationsDaoList.size() + 1];

		for (int i = 0; i < locationsDaoList.size(); i++) {
			items[i] = locationsDaoList.get(i).getLocation();
		}

		// Last entry lets the user create a new location
		items[locationsDaoList.size()] = getResources().getString(R.string.audiocontrols_add_location);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.audiocontrols_dialog_title)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, with three locations, indices 0 to 2 select a row and index
						// 3 starts creating a new location.
						if (which == locationsDaoList.size()) {

							dialogListener.onCreateNewLocationSelected(LocationDialog.this);

						} else {
							LocationsDao selected = locationsDaoList.get(which);

							dialogListener.onLocationSelected(LocationDialog.this, selected);
						}

					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// An empty handler is enough because AlertDialog closes itself when a negative
					// button is pressed.
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
