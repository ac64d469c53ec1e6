/*
 * Keeps one shared spinner adapter of location names from the locations table, followed by one
 * extra entry with id -11 whose label asks to add a phone or a location. Names and ids are held in
 * parallel lists, so a position maps to a database id.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.google.common.collect.Maps;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationAdapter extends ArrayAdapter<String>{

	private static LocationAdapter INSTANCE;
	List<String> locationsNames;
	List<Integer> locationsIds;

	private LocationAdapter(Context context) {
		super(context, R.layout.location_select_spinner);
		loadAdapter();
	}

	/**
	 * Positions line up with ids only because the adapter items, locationsNames and locationsIds
	 * all come from the same map in its iteration order; loadAdapter passes a LinkedHashMap, so
	 * the -11 entry comes last.
	 */
	public void setNames(Map<Integer,String> locations) {
		clear();
		this.addAll(locations.values().toArray(new String[locations.size()]));
		locationsNames = new ArrayList<String>(locations.values());
		locationsIds = new ArrayList<Integer>(locations.keySet());
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) { 
		// Returns -1 for a position outside the list instead of throwing.
		if(position >= 0 && position < locationsIds.size()) {
			return locationsIds.get(position);
		} else {
			return -1;
		}
	}

	/**
	 * Returns -1 when the id is not in the list.
	 */
	public int getPosition(int id) {
		return locationsIds.indexOf(id);
	}

	/**
	 * Releases the helper in finally, so a failed query does not leave it held. The label of the
	 * extra entry depends on whether any location exists.
	 */
	private void loadAdapter() {
		DatabaseHelper db = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
		try {
			List<LocationsDao> locationsDaoList = db.getLocationsDao().queryForAll();
			LinkedHashMap<Integer,String> names = Maps.newLinkedHashMap();
			for(LocationsDao location: locationsDaoList) {
				names.put(location.getId(), location.getLocation());
			}
			if(locationsDaoList.size() == 0) {
				names.put(-11, db.getContext().getString(R.string.add_phone));
			} else {
				names.put(-11, db.getContext().getString(R.string.add_phone_location));
			}
			this.setNames(names);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Does nothing until getInstance has run; setNames notifies observers again after the reload.
	 */
	public static void invalidateLocationAdapter() {
		LocationAdapter theInstance = INSTANCE;
		if(theInstance != null) {
			theInstance.notifyDataSetChanged();
			theInstance.loadAdapter();
		}
	}
	
	/**
	 * Keeps the Context from the first call for the life of the instance.
	 */
	public static synchronized LocationAdapter getInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new LocationAdapter(context);
		}
		return INSTANCE;
	}
}
