/*
 * Maps one row of the phone list table, keyed by the phone number itself, with a blacklisted flag.
 * Lookups go through DatabaseHelper's runtime DAO, either by number or for every row whose flag is
 * false.
 */
package com.ixdero.client.android.db;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;

public class PhonelistDao {

    /**
     * The phone number is the primary key, so a second row with the same number cannot be stored.
     */
    @DatabaseField(id = true, unique = true)
    String phone;

    @DatabaseField(index = true)
    boolean blacklisted;

    /**
     * Returns null when no row has this number.
     */
    public static PhonelistDao getByPhone(DatabaseHelper db, String phone) {
        RuntimeExceptionDao<PhonelistDao, String> dao = db.getPhonelistDao();
        
        return dao.queryForId(phone);
    }

    public static List<PhonelistDao> getAllWhitelisted(DatabaseHelper db) {
        RuntimeExceptionDao<PhonelistDao, String> dao = db.getPhonelistDao();
        
        // Matches the column by its field name "blacklisted". Renaming the field without updating
        // this string breaks the query.
        return dao.queryForEq("blacklisted", false);
    }

    public PhonelistDao() {
        // no-arg for ORMLite
    }

    public PhonelistDao (String phone, boolean blacklisted) {
        this.phone = phone;
        this.blacklisted = blacklisted;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public String getPhone() {
        return phone;
    }

}
