/*
 * Keeps tracking events in one SQLite table and caps how many rows it holds. The nested helper
 * builds the table from an id column plus one text column per SynoviaEvent.EventFields value, and
 * rebuilds it on a schema upgrade. The constructor opens one writable database that every later
 * call shares until close(). Each insert first counts rows through a cached compiled statement
 * and, once the cap is reached, deletes the oldest rows by event time in one transaction before
 * inserting. Reads go through a chain of getEvents overloads that end in a single table query.
 */
package com.synovia.apptracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of Synovia SQLite store
 */
class SynoviaEventStore implements SynoviaEventStorer {

    /**
     * With ID being "_id" this is "_id=?", always paired with a one-element argument array holding
     * the row id as a string.
     */
    public static final String SELECTION_EVENT_BY_ID = ID + "=?";

    private static final SynoviaLogger log = SynoviaLogger.getLogger();
    /**
     * onUpgrade drops and recreates the table, so raising this number discards every stored event
     * the next time the database is opened.
     */
    private static final int SYNOVIA_DATABASE_VERSION = 9;

    private static final String SQL_EVENT_COUNT = "select count(*) from " + EventStoreHelper.Database.TABLE_EVENTS;

    /**
     * Taken from the storage settings once; putEvent trims the table so that after a successful
     * insert it holds this many rows.
     */
    private final long mEventsLimit;

    private SQLiteDatabase mDb;
    /**
     * Compiled lazily by getEventCount and reused for every later count.
     */
    private SQLiteStatement eventCountStmt = null;

    public SynoviaEventStore(Context context, SynoviaConfiguration.StorageSettings settings) {
        mEventsLimit = settings.maxSize;
        mSqlite = new EventStoreHelper(context);
        // getWritableDatabase runs onCreate or onUpgrade of the helper when needed, so the table
        // exists before any other method runs.
        mDb = mSqlite.getWritableDatabase();

    }

    /** {@inheritDoc} **/
    @Override
    public void close() {
        // The database handle is closed before the helper that opened it; no method of this store
        // may be called afterwards.
        mDb.close();
        mSqlite.close();
    }


    /**
     * Accepts null and swallows close failures, so it can run in a finally block even when the
     * query threw before a cursor was assigned.
     */
    public static void close(Cursor cursor) {
        if(cursor!=null) try {
            cursor.close();
        } catch(Exception e) {}
    }

    /**
     * Get the values from the {@link Cursor} associated with
     * the current database tuple of the sended fields.
     *
     * @param cursor the cursor to query the database
     * @return ContentValues containing the attributes and values of the current database tuple
     */
    public static ContentValues getContentValues(Cursor cursor) {
        // Passes the cursor's own column names, so name i always matches column index i.
        return getContentValues(cursor, cursor.getColumnNames());
    }

    /**
     * Reads every column as a string and puts it even when null, unlike getEvent, which leaves
     * null columns out; columnNames must follow the cursor's column order and be no longer than
     * its column count.
     */
    public static ContentValues getContentValues(Cursor cursor, String[] columnNames){
        final int length = columnNames.length;
        ContentValues values = new ContentValues(length);

        for(int i=0;i<length;i++) {
            final String value = cursor.getString(i);
            values.put(columnNames[i], value);
        }
        return values;
    }

    @Override
    public int clear() {
        // A null where clause removes every row of the events table.
        return mDb.delete(EventStoreHelper.Database.TABLE_EVENTS, null, null);
    }

    public long getEventCount() {
        if(eventCountStmt==null) {
            eventCountStmt = mDb.compileStatement(SQL_EVENT_COUNT);
        }

        // Runs select count(*) on the shared connection each call; only the compilation is cached.
        return eventCountStmt.simpleQueryForLong();
    }

    // delete x oldest events
    private int deleteOldestEvents(int number) {

        int count = 0;
        String selection = null;
        String[] selectionArgs = null;

        String sortOrder = SynoviaEvent.EventFields.EVENT_TIME.field() + " ASC";

        Cursor cursor = getEvents(selection, selectionArgs, null, null, sortOrder, number);
        if(cursor.moveToFirst()) {
            final int columnIndexId = cursor.getColumnIndex(ID);
            final int columnIndexTime = cursor.getColumnIndex(SynoviaEvent.EventFields.EVENT_TIME.field());
            // The first and last timestamps are kept only for the log line after the deletes.
            String firstTimeStamp = cursor.getString(columnIndexTime);
            String lastTimeStamp = null;

            // If any delete throws, endTransaction runs without setTransactionSuccessful and every
            // delete of this batch is rolled back.
            mDb.beginTransaction();
            try {
                do {
                    String id = cursor.getString(columnIndexId);
                    lastTimeStamp = cursor.getString(columnIndexTime);
                    count += deleteEvents(SELECTION_EVENT_BY_ID, new String[]{ id });
                }
                while(cursor.moveToNext());
                mDb.setTransactionSuccessful();
                log.d("Discarded %d events (%s - %s)", count, firstTimeStamp, lastTimeStamp);
            }
            finally {
                mDb.endTransaction();
            }
        }
        // Closed on both paths, including when the query returned no rows.
        cursor.close();
        return count;
    }

    @Override
    public long addEvent(ContentValues event) {
        // Returns the row id from insert, or -1 (INVALID_EVENT_ID) when the insert fails.
        return putEvent(event);
    }

    @Override
    public void removeEvent(long id) {
        deleteEvents(SELECTION_EVENT_BY_ID, new String[]{ String.valueOf(id) });
    }

    /**
     * Example with a cap of 100: at 100 rows it discards 1 and inserts, ending at 100; if the cap
     * was lowered and 105 rows remain, it discards 6 to reach 99 and inserts, again ending at 100.
     */
    public long putEvent(ContentValues event) {
        long count = getEventCount();
        if(count >= mEventsLimit) {
            // count is at least mEventsLimit here, so discardCount is always at least 1 and the
            // query in deleteOldestEvents gets a real LIMIT.
            int discardCount = (int) ((count - mEventsLimit) + 1);
            discardCount = deleteOldestEvents(discardCount);
            log.w("Offline limit %d reached, discarded %d events", mEventsLimit, discardCount);
        }

        return mDb.insert(EventStoreHelper.Database.TABLE_EVENTS, null, event);
    }

    public int  deleteEvents(String selection, String[] selectionargs) {

        // Returns the number of rows the delete removed, which for an id selection is 0 or 1.
        return mDb.delete(EventStoreHelper.Database.TABLE_EVENTS, selection, selectionargs);
    }

    public ContentValues getEvent(long id) {
        return getEvent(Long.toString(id));
    }

    /**
     * Returns null when no row has this id; columns whose value is null are left out of the
     * result, so a missing key stands for a NULL column.
     */
    public ContentValues getEvent(String id) {
        ContentValues event = null;
        Cursor cursor = null;

        try {
            // A limit of 0 means the query gets no LIMIT clause.
            cursor = getEvents(SELECTION_EVENT_BY_ID, new String[]{ id }, 0);
            if(cursor.moveToFirst()) {
                event = new ContentValues(cursor.getColumnCount());
                final String[] cols = cursor.getColumnNames();
                final int colSize = cols.length;

                for(int j=0; j < colSize; j++) {
                    final String value = cursor.getString(j);
                    if(null != value) {
                        event.put(cols[j], value);
                    }
                }
            }
        } finally {
            close(cursor);
        }
        return event;
    }

    @Override
    public List<SynoviaEvent> getEvents() {
        List<SynoviaEvent> events = new ArrayList<SynoviaEvent>();
        Cursor eventsCursor = getEvents(null, null, 0);

        if(eventsCursor!=null) {
            if(eventsCursor.moveToFirst()) {
                while (! eventsCursor.isAfterLast()) {
                    try {
                        SynoviaEvent event = SynoviaEvent.fromCursor(eventsCursor);
                        events.add(event);
                    } catch (IllegalStateException e) {
                        log.e("Event conversion failure");
                    }
                    eventsCursor.moveToNext();
                }
            }
            eventsCursor.close();
        }
        return events;
    }

    /**
     * A limit of 0 or less means no LIMIT clause.
     */
    public Cursor getEvents(String selection, String[] selectionArgs, int limit){
        return getEvents(selection, selectionArgs, null, null, null, limit);
    }

    public Cursor getEvents(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        return getEvents(null, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor getEvents(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        // The columns argument is null, so every column of the events table comes back; a positive
        // limit becomes its decimal string, anything else becomes null.
        return mDb.query(EventStoreHelper.Database.TABLE_EVENTS, null, selection, selectionArgs, groupBy, having, orderBy, (limit>0) ? Integer.toString(limit) : null);
    }

    /*
     Implementation
    */
    private EventStoreHelper mSqlite;

    private static class EventStoreHelper extends SQLiteOpenHelper {

        public EventStoreHelper(Context context) {
            // Database file name and schema version SYNOVIA_DATABASE_VERSION; the cursor factory
            // is null, so the default cursor is used.
            super(context, "synovia_apptracker.db", null, SYNOVIA_DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            Database.EVENTS.create(db);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            log.d("Database updgrade from %d to %d", oldVersion, newVersion);

            // Dropping before onCreate clears all rows, since the create statement has no "if not
            // exists".
            db.execSQL("drop table if exists " + Database.TABLE_EVENTS);
            onCreate(db);
        }

        /**
         * Pairs a table name with its columns and turns them into one create table statement.
         */
        private static final class Table {
            private final String name;
            private final Column[] fields;

            private Table(String name, Column... fields) {
                this.name = name;
                this.fields = fields;
            }

            private void create(SQLiteDatabase db) {
                StringBuilder sql = new StringBuilder(this.fields.length * 32);
                sql.append("create table ").append(this.name).append('(');
                for ( Column field : this.fields) {
                    sql.append(field.name).append(' ').append(field.type).append(',');
                }
                // Strips the comma after the last column; two columns _id and a give "create table
                // events(_id integer primary key autoincrement not null,a text)".
                sql.deleteCharAt(sql.length() - 1);
                sql.append(')');
                db.execSQL(sql.toString());
            }
        }

        private static final class Column {
            private final String name;
            private final String type;

            /**
             * Columns without an explicit type are created as text.
             */
            private Column(String name) {
                this(name, "text");
            }

            private Column(String name, String type) {
                this.name = name;
                this.type = type;
            }
        }

        private static final class Database {
            private static final String TABLE_EVENTS = "events";

            /**
             * Built when Database is first used, from the column list below.
             */
            private static final Table EVENTS = new Table(TABLE_EVENTS, getEventTableColumns());

            private static final Column[] getEventTableColumns() {
                SynoviaEvent.EventFields[] eventColumns = SynoviaEvent.EventFields.values();
                // One slot more than the event fields, for the id column.
                Column[] columns = new Column[eventColumns.length + 1];
                int pos = 0;

                // The id column comes first, and SQLite assigns its value on insert.
                columns[pos++] = new Column(ID, "integer primary key autoincrement not null");

                for (SynoviaEvent.EventFields eventCol : eventColumns) {
                    // One text column per EventFields value, in enum declaration order.
                    columns[pos++] = new Column(eventCol.field());
                }

                return columns;
            }
        }
    }

    /**
     * Each call builds a new helper for the same file and version.
     */
    static SQLiteOpenHelper getSQLiteOpenHelper(Context context) {
        return new EventStoreHelper(context);
    }

    @Override
    public long getMaxCapacity() {
        return mEventsLimit;
    }

}
