/* Stand-in for SQLCipher (not to be had here: its native library can't load): query helpers over the stand-in SQLiteDatabase (Android SQLite). */
package net.sqlcipher;

import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;

import net.sqlcipher.database.SQLiteDatabase;

/** Query helpers. */
public class DatabaseUtils {
    /** The first column of the first row as a long; no row throws SQLiteDoneException. */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLiteDoneException();
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
