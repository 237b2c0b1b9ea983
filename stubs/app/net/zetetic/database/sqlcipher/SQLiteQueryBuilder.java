/*
 * Forwards each call to one Android builder, handing query the wrapped handle's inner database.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import java.util.Map;

/**
 * Stand-in for SQLCipher for Android's SQLiteQueryBuilder: the called members only, handed on to
 * android.database.sqlite.SQLiteQueryBuilder.
 */
public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        return builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
