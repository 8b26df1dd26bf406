package lannotro.tagmanager.sdk.batchqueue;

import android.database.sqlite.SQLiteDatabase;

/**
 * Helper class for creating and dropping tables.
 * 
 * 
 */
public class JsonEventDbTable {

    public static final String TABLE_NAME = "tmsyncevent";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_JSON = "json";

    /**
     * With autoincrement, ids only increase and are never reused, so ordering by _id gives
     * insertion order.
     */
    private static final String QUERY_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_JSON + " text not null );";

    /**
     * "if exists" lets the drop run even when the table is missing.
     */
    private static final String QUERY_DROP = "drop table if exists " + TABLE_NAME;

    /**
     * Called when the database is created for the first time. This is where the creation of tables
     * and the initial population of the tables should happen.
     * 
     * @param database The database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(QUERY_CREATE);
    }

    /**
     * Called when the database needs to be upgraded. The implementation should use this method to
     * drop tables, add tables, or do anything else it needs to upgrade to the new schema version.
     * 
     * @param database The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // During upgrade, just recreate
        database.execSQL(QUERY_DROP);
        // Any version change discards stored events instead of migrating them.
        onCreate(database);
    }

    public static void recreate(SQLiteDatabase database) {
        database.execSQL(QUERY_DROP);
        onCreate(database);
    }
}
