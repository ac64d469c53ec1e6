/*
 * Spinner bound to the shared LocationAdapter; it reloads whenever the adapter changes, and a pick
 * of the id -11 entry launches MainActivity with the add-location action instead of selecting it.
 * Three flags work together: listening is true only after configureSpinner's posted setup has run,
 * notifyChange is cleared while a default is applied, and defaultSelected records whether the
 * current choice is the profile default rather than one set by the user or a caller. On reload a
 * chosen id is restored; otherwise the default is applied again.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSpinner extends Spinner {

	Logger log = LoggerFactory.getLogger(LocationSpinner.class);

	private DataSetObserver dataObserver;
	private LocationAdapter locationAdapter;
	/**
	 * Gets only selections that are not the default, as filtered in configureSpinner.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener;
	private boolean listening = false;
	private boolean notifyChange = true;
	private boolean defaultSelected = true;

	public LocationSpinner(Context context) {
		super(context);
	}

	public LocationSpinner(Context context, int mode) {
		super(context, mode);
	}

	public LocationSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocationSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LocationSpinner(Context context, AttributeSet attrs, int defStyle,
			int mode) {
		super(context, attrs, defStyle, mode);
	}

	public void setExtraOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.itemSelectedListener = listener;
	}

	@Override
	protected void onFinishInflate () {
		// If getInstance throws, locationAdapter stays null and the attach and detach hooks skip
		// their work.
		try {
			locationAdapter = LocationAdapter.getInstance(getContext());
			dataObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					reloadSpinner();
				}

				@Override
				public void onInvalidated() {
					reloadSpinner();
				}
			};
			setAdapter(locationAdapter);
			locationAdapter.setDropDownViewResource(R.layout.simple_1line_item);
		} catch (Exception e) {
			log.error("Failed to load adapter", e);
		}
		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow() {
		// Keeps the observer registered only while attached, and applies the profile default only
		// if no explicit choice has been made.
		if(locationAdapter != null) {
			locationAdapter.registerDataSetObserver(dataObserver);
			if(defaultSelected) {
				configureDefaultLocation();
			}

			configureSpinner();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if(locationAdapter != null) {
			// Unregisters so the long-lived shared adapter stops reloading a detached view.
			locationAdapter.unregisterDataSetObserver(dataObserver);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void setSelection(int position) {
		// Before the posted setup has run, or while notifyChange is off, the position goes
		// straight to Spinner, so restoring a selection never triggers the -11 launch. Once
		// listening, choosing the -11 entry opens the add-location screen and leaves the selection
		// unchanged; any other position marks the choice as not default.
		if(!listening || !notifyChange) {
			//do nothing
		} else if(((int)getAdapter().getItemId(position)) == -11) {
			Intent editProfile = new Intent(getContext(), MainActivity.class);
			editProfile.setAction("com.ixdero.ACTION.NAV.ADD.LOCATION");
			getContext().startActivity(editProfile);
			return;
		} else {
			defaultSelected = false;
		}

		super.setSelection(position);
	}

	private void reloadSpinner() {
		// Reads the selected id before configureSpinner removes the listener, then selects that id
		// again, which may now be at another position, or applies the default again.
		int currentItem = this.getSelectedLocationID();
		configureSpinner();
		if(!defaultSelected) {
			configureSelectionLocationID(currentItem);
		} else {
			setDefaultSpinnerValue();
		}
	}

	/**
	 * Assumes the parent is a View that contains R.id.location_pick. listening is cleared and the
	 * listener removed first, so selections made while rebuilding are not reported. With a single
	 * entry, which from loadAdapter can only be the -11 entry, the spinner is not clickable and
	 * tapping location_pick opens the add-location screen.
	 */
	protected void configureSpinner() {
		listening = false;
		setOnItemSelectedListener(null);
		View locationsPick = ((View)getParent()).findViewById(R.id.location_pick);
		if(locationAdapter.getCount() == 1) {
			setClickable(false);
			locationsPick.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent editProfile = new Intent(getContext(), MainActivity.class);
					editProfile.setAction("com.ixdero.ACTION.NAV.ADD.LOCATION");
					getContext().startActivity(editProfile);
				}
			});
		} else {
			setClickable(true);
			// Posting delays listening and the listener until the current selection work is done,
			// so selections made during setup are not passed on.
			post(new Runnable() { 
				@Override
				public void run() {
					listening = true;
					setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The callback comes after layout, when a default reset has already
							// ended, so the default is told apart by defaultSelected.
							if(notifyChange && !defaultSelected && itemSelectedListener != null) {
								itemSelectedListener.onItemSelected(parent, view, position, id);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							if(notifyChange && itemSelectedListener != null) {
								itemSelectedListener.onNothingSelected(parent);
							}
						}
					});
				}
			});
			// Tapping the companion view opens this spinner's dropdown.
			locationsPick.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					performClick();
				}
			});
		}
	}

	/**
	 * Without a saved default, id 0 is used, which configureSelectionLocationID turns into
	 * position 0 unless some location has id 0.
	 */
	private void configureDefaultLocation() {
		LocationsDao defaultLocationDao = ProfileHelper.getDefaultLocation(getContext());
		if(defaultLocationDao != null) {
			configureSelectionLocationID(defaultLocationDao.getId());
		} else {
			configureSelectionLocationID(0);
		}
	}

	/**
	 * A null or negative id, or an id the adapter does not hold, falls back to position 0.
	 */
	private void configureSelectionLocationID(Integer selectedLocationID) {
		if(selectedLocationID==null || selectedLocationID < 0) {
			setSelection(0);
			return;
		}
		Integer position = locationAdapter.getPosition(selectedLocationID.intValue());
		if(position == null || position < 0) {
			setSelection(0);
			return;
		}
		setSelection(position);
	}

	public void setDefaultSpinnerValue() {
		// Keeps the -11 redirect from firing while the default is applied; defaultSelected keeps
		// the later selection callback from reaching itemSelectedListener.
		notifyChange = false;
		defaultSelected = true;
		configureDefaultLocation();
		notifyChange = true;
	}

	/**
	 * Casts the selected item's id to int, so -11 means the add entry is selected. Returns null
	 * when no adapter is set.
	 */
	public Integer getSelectedLocationID() {
		Integer selectedLocationID = null;
		if(locationAdapter != null) {
			selectedLocationID = (int)getSelectedItemId();
		}
		return selectedLocationID;
	}

	/**
	 * null brings back the profile default; any other id counts as an explicit choice that later
	 * reloads keep.
	 */
	public void setSelectedLocationID(Integer locationID) {
		if(locationID == null) {
			setDefaultSpinnerValue();
		} else {
			defaultSelected = false;
			configureSelectionLocationID(locationID);
		}
	}
}
