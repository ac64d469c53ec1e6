// Stand-in for the device calendar (authority com.android.calendar), which Robolectric lacks: keeps inserted events in
// SQLite and answers Instances queries; the tests and the start command register it with Robolectric.setupContentProvider.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, title TEXT, eventLocation TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER)");
        db.execSQL("CREATE VIEW Instances AS SELECT _id, _id AS event_id, title, eventLocation, description,"
                + " dtstart AS begin, dtend AS end FROM Events");
        return true;
    }

    /** Takes the Events columns title, eventLocation, description, dtstart and dtend. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any URI inserts into Events and no column is required, unlike the platform provider,
        // which requires a calendar id and a time zone.
        long id = db.insert("Events", null, values);
        getContext().getContentResolver().notifyChange(Instances.CONTENT_URI, null);
        return ContentUris.withAppendedId(Events.CONTENT_URI, id);
    }

    /** Instances overlapping instances/when/begin/end, one per event. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        List<String> args = new ArrayList<String>(Arrays.asList(segments.get(3), segments.get(2)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor cursor = db.query("Instances", projection,
                "begin < ? AND end > ?" + (selection == null ? "" : " AND (" + selection + ")"),
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Instances.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and returns 0, as update below does, unlike the platform provider, which
     * changes the matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
