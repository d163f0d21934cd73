/*
 * Stores chat messages in one SQLite table and serves them through a ContentProvider. query has
 * two shapes: the one-column projection "CUSTOM_UNREAD" runs a grouped raw query that gives, for
 * each jid, its highest _id and its count of incoming unread rows, newest partner first; any other
 * projection runs a plain table query, oldest first by default. insert and update write through
 * the same helper and then notify CONTENT_URI. Every cursor that query returns watches that URI,
 * so open lists re-query after each write. No method uses its uri argument to pick a table or a
 * row.
 */
package com.solrenex.solrenex;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's chat store: one row a message. The projection "CUSTOM_UNREAD" gives one row a chat
 * partner (_id, jid, unread), newest conversation first; any other projection gives messages,
 * oldest first.
 */
public class ChatProvider extends ContentProvider {

    public static final String AUTHORITY = "com.solrenex.solrenex.provider.chats";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chats");
    private static final String TABLE = "chats";
    // direction
    public static final int INCOMING = 0;
    public static final int OUTGOING = 1;
    // read
    public static final int UNREAD = 0;
    public static final int READ = 1;

    /**
     * Created in onCreate; SQLiteOpenHelper opens the database file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "chats.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Version 1 schema. direction holds INCOMING or OUTGOING, read holds UNREAD or
                // READ, and date holds epoch milliseconds as MainService writes them.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " direction INTEGER, jid TEXT, message TEXT, read INTEGER, date INTEGER,"
                        + " pid TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c;
        if (projection != null && projection.length == 1 && "CUSTOM_UNREAD".equals(projection[0])) {
            // SQLite evaluates each comparison to 1 or 0, so SUM counts rows that are both
            // incoming and unread. For example, two incoming unread rows and one outgoing read row
            // give 2. MAX(_id) is aliased to _id so the cursor carries the column that
            // CursorAdapter requires.
            c = db.rawQuery("SELECT MAX(_id) AS _id, jid, SUM(direction = ? AND read = ?) AS unread"
                    + " FROM " + TABLE + " GROUP BY jid ORDER BY MAX(date) DESC",
                    new String[] { String.valueOf(INCOMING), String.valueOf(UNREAD) });
        } else {
            // selection and sortOrder pass straight to SQLite. With no sortOrder, rows come by
            // date with ties broken by insertion _id, so a conversation reads oldest first.
            c = db.query(TABLE, projection, selection, selectionArgs, null, null,
                    sortOrder == null ? "date, _id" : sortOrder);
        }
        // Both branches watch the same URI that insert and update notify.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        // SQLiteDatabase.insert returns -1 when the row is not written, and the returned URI then
        // ends in -1.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
