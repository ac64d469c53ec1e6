/*
 * Maps one row of the locations table, a label paired with a phone number under a generated
 * integer id. Its static helpers load every row through DatabaseHelper's runtime DAO and return
 * them sorted by id; a lookup by phone number scans that sorted list.
 */
package com.ixdero.client.android.db;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationsDao {

    @DatabaseField(generatedId = true, index = true)
    Integer id;

    @DatabaseField
    String location;

    @DatabaseField
    String phone;

    /**
     * Loads every location and returns the first one whose phone equals the argument, in ascending
     * id order, or null when none matches.
     */
    public static LocationsDao getLocation(DatabaseHelper db, String phone) {
        List <LocationsDao> locations = getLocations(db);

        for(int i = 0; i < locations.size(); i++){
            LocationsDao dao = locations.get(i);
            if (dao.getPhone().equals(phone)) {
                return dao;
            }
        }

        return null;
    }
    
    /**
     * Sorts the list that queryForAll returns, so callers always get the rows ordered by ascending
     * generated id.
     */
    public static List<LocationsDao> getLocations(DatabaseHelper db) {
        RuntimeExceptionDao<LocationsDao, String> dao = db.getLocationsDao();
        
        List<LocationsDao> locationsDaos = dao.queryForAll();
        Collections.sort(locationsDaos, LOCATIONS_SORT);
        
        return locationsDaos;
    }
    
    /**
     * Compares by id, so it needs rows read back from the database, where the generated id has
     * been filled in.
     */
    private static final Comparator<LocationsDao> LOCATIONS_SORT = new Comparator<LocationsDao>() {
        public int compare(LocationsDao lhs, LocationsDao rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    /**
     * ORMLite needs this no-arg constructor to build instances when it reads rows.
     */
    public LocationsDao() {
        // no-arg for ORMLite
    }

    public LocationsDao (String location, String phone) {
        this.location = location;
        this.phone = phone;
    }

    public Integer getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Despite its name, this replaces the location label.
     */
    public void setName(String location) {
        this.location = location;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

}
