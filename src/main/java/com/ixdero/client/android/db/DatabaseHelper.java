/*
 * Manages the app's local SQLite database through ORMLite, which holds the phone list and the
 * locations tables. On a fresh install onCreate builds both tables. On upgrade onUpgrade applies
 * each version step in turn, so an old install catches up step by step. The DAO getters create
 * their DAO on first use and cache it in a field, so callers share one DAO per table for as long
 * as this helper stays open.
 */
package com.ixdero.client.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.ixdero.client.android.ValidateCredentialsTask;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

    private static final String DATABASE_NAME = "app.db";

    /**
     * Bumping this number makes the framework call onUpgrade with the old and new values, so each
     * bump needs a matching "oldVersion < N" block there.
     */
    private static final int DATABASE_VERSION = 3;

    private Dao<PhonelistDao, String> phoneListDao = null;

    private Dao<LocationsDao, String> locationsDao = null;
    /**
     * Each table has two cached DAOs. One throws the checked SQLException and the other wraps
     * failures in runtime exceptions; each is filled lazily by its getter.
     */
    private RuntimeExceptionDao<PhonelistDao, String> phoneListRuntimeDao = null;
    private RuntimeExceptionDao<LocationsDao, String> locationsRuntimeDao = null;

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Builds the current schema directly. It does not run the upgrade-only steps, so a new install
     * gets no location migrated from preferences and starts no credential check.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            log.info("onCreate");
            createPhoneList();
            createLocations();

        } catch (SQLException e) {
            // A schema failure is logged and reported as non-fatal, then rethrown unchecked so
            // opening the database fails instead of going on without tables.
            log.error("Can't create database", e);
            AppTracker.trackException(getContext(), e, false);
            throw new RuntimeException(e);
        }
    }

    private void createPhoneList() throws SQLException {
        TableUtils.createTable(connectionSource, PhonelistDao.class);
    }

    private void createLocations() throws SQLException {
        TableUtils.createTable(connectionSource, LocationsDao.class);
    }

    /**
     * Moves the single phone number that used to be kept in preferences into the locations table
     * as one row, labelled with the localized "mobile" string.
     */
    private void convertPhoneSettingToLocation() throws SQLException {
        SharedPreferences storedPrefs = context.getSharedPreferences(
                "profile", Context.MODE_PRIVATE);

        String devicePhone = DeviceInformationUtil.getMyPhoneNumber(context);
        if (devicePhone == null)
            devicePhone = "";

        // The stored "phoneNumber" preference wins. Only when it is absent does the device's own
        // line number serve as the fallback, and a null line number becomes "".
        String phone = storedPrefs.getString("phoneNumber", devicePhone);

        // Nothing is inserted when both sources are empty. For example, no stored preference plus
        // a null line number gives "", so no row is added.
        if(!Strings.isNullOrEmpty(phone)) {
            Dao<LocationsDao, String> locationsDao = getLocationsExceptionDao();

            locationsDao.create(new LocationsDao(context.getString(R.string.mobile), phone));
        }
    }

    /**
     * Starts a ValidateCredentialsTask with the saved access number, access code and pass code,
     * but only when an access number has been saved.
     */
    private void fetchInternationalNumbers() {
        if (ProfileHelper.getAccessNumber(context) != null) {
            String accessNumber = ProfileHelper.getAccessNumber(context);
            String accessCode = ProfileHelper.getAccessCode(context);
            String pin = ProfileHelper.getPassCode(context);
            new ValidateCredentialsTask(context)
                    .execute(accessNumber, accessCode, pin);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            log.info("onUpgrade");
            // Steps are cumulative and not else-if. Upgrading from 1 runs both blocks, while
            // upgrading from 2 only starts the credential task.
            if(oldVersion < 2){
                createLocations();
                // Runs after createLocations because it inserts into the table that line has just
                // created.
                convertPhoneSettingToLocation();
            }

            if (oldVersion < 3) {
                fetchInternationalNumbers();
            }

        } catch (SQLException e) {
            log.error("Can't upgrade databases", e);
            AppTracker.trackException(getContext(), e, false);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazily created and cached until close, so repeated calls return the same DAO instance.
     */
    public Dao<PhonelistDao, String> getPhonelistExceptionDao()
            throws SQLException {
        if(phoneListDao == null)
            phoneListDao = getDao(PhonelistDao.class);

        return phoneListDao;
    }

    public RuntimeExceptionDao<PhonelistDao, String> getPhonelistDao() {
        if(phoneListRuntimeDao == null)
            phoneListRuntimeDao = getRuntimeExceptionDao(PhonelistDao.class);

        return phoneListRuntimeDao;
    }

    public Dao<LocationsDao, String> getLocationsExceptionDao()
            throws SQLException {
        if(locationsDao == null)
            locationsDao = getDao(LocationsDao.class);

        return locationsDao;
    }

    public RuntimeExceptionDao<LocationsDao, String> getLocationsDao() {
        if(locationsRuntimeDao == null)
            locationsRuntimeDao = getRuntimeExceptionDao(LocationsDao.class);

        return locationsRuntimeDao;
    }

    /**
     * Clears the cached checked DAOs so that the next getter call after closing asks ORMLite for a
     * fresh one.
     */
    @Override
    public void close() {
        super.close();
        phoneListDao = null;
        locationsDao = null;
    }

    public Context getContext() {
        return context;
    }

}
