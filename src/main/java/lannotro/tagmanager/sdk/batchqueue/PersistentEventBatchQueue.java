package lannotro.tagmanager.sdk.batchqueue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lannotro.tagmanager.sdk.util.misc.MemoryUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Actual implementation to store event to database.
 * 
 * 
 */
public class PersistentEventBatchQueue implements EventDataSource {

    /**
     * Handle double precision issue only when user input value greater than 1.0
     */
    private static final double EPSILON = 1e-6;

    /**
     * Maximum number of data this queue can hold
     */
    private static final int MAX_EVENTS = 1000;

    private JsonEventDbHelper dbHelper;

    private SQLiteDatabase db;

    public PersistentEventBatchQueue(Context context) {
        dbHelper = new JsonEventDbHelper(context);
        // The database opens in the constructor, so it is usable without open(). After close(),
        // open() must run before any further use.
        db = dbHelper.getWritableDatabase();
    }

    public void open() {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public JsonEvent add(JsonEvent event) {
        // Check current size
        if (size() == MAX_EVENTS) {
            // At capacity the lowest id, the oldest event, is removed first. With 1000 stored,
            // adding one still leaves 1000.
            List<JsonEvent> lastEvent = getEvents(1);
            remove(Long.toString(lastEvent.get(0).getUniqueId()));
        }
        // Insert
        ContentValues cv = new ContentValues();
        cv.put(JsonEventDbTable.COLUMN_JSON, event.getJson());
        // insert returns -1 on failure, and that value becomes the event's ID.
        long id = db.insert(JsonEventDbTable.TABLE_NAME, null, cv);
        event.setUniqueId(id);
        return event;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean remove(JsonEvent event) {
        return remove(Long.toString(event.getUniqueId()));
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public List<JsonEvent> getAllEvents() {
        List<JsonEvent> events = new ArrayList<>();
        // There is no ORDER BY, so rows come back in whatever order SQLite returns.
        Cursor cursor = db.query(JsonEventDbTable.TABLE_NAME, new String[] {
                JsonEventDbTable.COLUMN_ID, JsonEventDbTable.COLUMN_JSON }, null, null, null, null,
                null);
        if (cursor == null) {
            return Collections.emptyList();
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JsonEvent e = new JsonEvent(cursor.getString(1));
            e.setUniqueId(cursor.getLong(0));
            events.add(e);
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public List<JsonEvent> getEventsWithinHeapLimit(double percent) {
        // EPSILON tolerates rounding just above 1.0: 1.0000001 passes, 1.01 throws. Any negative
        // value throws.
        if (percent < 0 || (percent - 1) > EPSILON) {
            throw new IllegalArgumentException("Percentage must be between [0.0, 1.0]");
        }
        // The budget is a fraction of current free heap, e.g. 0.5 of 8 MB free gives 4 MB. A
        // percent of 0 yields an empty list.
        long bytesAvailable = (long) (MemoryUtility.currentFreeMemory() * percent);
        List<JsonEvent> events = new ArrayList<>();
        Cursor cursor = db.query(JsonEventDbTable.TABLE_NAME, new String[] {
                JsonEventDbTable.COLUMN_ID, JsonEventDbTable.COLUMN_JSON }, null, null, null, null,
                null);
        if (cursor == null) {
            return Collections.emptyList();
        }
        cursor.moveToFirst();
        // Stops once the budget is spent. The event that crosses zero is still included, so the
        // total can exceed the budget.
        while (!cursor.isAfterLast() && bytesAvailable > 0) {
            JsonEvent e = new JsonEvent(cursor.getString(1));
            // Estimates two bytes per char, e.g. a 100-char JSON costs 200 bytes.
            bytesAvailable -= e.getJson().length() * 2;
            e.setUniqueId(cursor.getLong(0));
            events.add(e);
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public List<JsonEvent> getEvents(int limit) {
        List<JsonEvent> events = new ArrayList<>();
        // Ordered by ascending id so the oldest events come first. LIMIT is appended to the order
        // clause.
        Cursor cursor = db.query(
                JsonEventDbTable.TABLE_NAME,
                new String[] { JsonEventDbTable.COLUMN_ID, JsonEventDbTable.COLUMN_JSON },
                null,
                null,
                null,
                null,
                JsonEventDbTable.COLUMN_ID + " ASC LIMIT " + Integer.toString(limit));
        if (cursor == null) {
            return Collections.emptyList();
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JsonEvent e = new JsonEvent(cursor.getString(1));
            e.setUniqueId(cursor.getLong(0));
            events.add(e);
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean remove(String eventIds) {
        // eventIds goes straight into the IN clause, so it must be numeric ids separated by
        // commas, e.g. "3,7,12" deletes up to three rows.
        int rows = db.delete(JsonEventDbTable.TABLE_NAME,
                String.format(JsonEventDbTable.COLUMN_ID + " in (%s)", eventIds), new String[0]);
        if (rows == 0) {
            // Nothing has been removed
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int size() {
        Cursor cursor = null;
        int size;
        try {
            // Counts rows by fetching every id. The cursor is closed even if the query throws.
            cursor = db.query(JsonEventDbTable.TABLE_NAME,
                    new String[] { JsonEventDbTable.COLUMN_ID }, null, null, null, null, null);
            size = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int getMaxEvents() {
        return MAX_EVENTS;
    }

    public void recreate() {
        // Drops and recreates the table, discarding all stored events, then gets a fresh writable
        // handle.
        dbHelper.recreate(db);
        db = dbHelper.getWritableDatabase();
    }

}
