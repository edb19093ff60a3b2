package com.quavonix.database.modelobjects;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavonix.database.DatabaseManager;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads rows of this model's table back into model objects. Columns are matched to public fields
 * by name, the same way the inserts write them.
 */
public abstract class DatabaseBase<T extends DatabaseModel, A> extends SqlTableHelper<T, A> {

    /**
     * The names a field may be found under, starting with the field name itself. Subclasses add
     * the names the server sends, so the returned list must stay mutable.
     */
    public List<String> getColumnNames( String key ) {
        return this.wrapInList(key);
    }

    /**
     * A null condition counts every row in the table.
     */
    public long countRows( String where, SQLiteDatabase database ) {
        // where is a condition without the WHERE keyword, as queryNumEntries takes it.
        return DatabaseUtils.queryNumEntries(database, this.getTableName(), where);
    }

    /**
     * The value of column in the first row matching where, a ready-made WHERE fragment, or null
     * when no row matches. The sort list, when given, decides which row is first.
     */
    public Object findValue( String column, Type type, List<QueryParam> relations, String where, SQLiteDatabase database ) {
        // The database belongs to the caller; it is neither opened nor closed here.
        Cursor cursor = database.query(this.getTableName(), new String[] { column }, where, null, null, null, this.buildOrderBy(relations), "1");
        try {
            if (cursor.moveToFirst()) {
                return this.readColumn(cursor, 0, type);
            }
            return null;
        } finally {
            // Closed on every path, also when reading the column throws.
            cursor.close();
        }
    }

    /**
     * One result per clause, at the same index. A null clause gives a null slot without a query.
     */
    public List<Object> findValues( String column, Type type, List<QueryParam> relations, List<String> wheres, SQLiteDatabase database ) {
        List<Object> values = new ArrayList<>();
        // An empty list of clauses gives an empty result without any query.
        for ( String where : wheres ) {
            if (where == null) {
                values.add(null);
            } else {
                values.add(this.findValue(column, type, relations, where, database));
            }
        }
        return values;
    }

    /**
     * All rows matching where (every row when null), ordered by the sort list. The where clause
     * is used as given. An unavailable database gives an empty list.
     */
    public List<T> query( List<QueryParam> sort, String where ) {
        return this.query(sort, where, null);
    }

    public T findFirst( String where ) {
        return this.findFirst((List<QueryParam>)null, where);
    }

    /**
     * The first row by the sort list, or null when none matches.
     */
    public T findFirst( List<QueryParam> sort, String where ) {
        // Limit 1, so at most one row is read.
        List<T> models = this.query(sort, where, "1");
        if (models.isEmpty()) {
            return null;
        }
        return models.get(0);
    }

    private List<T> query( List<QueryParam> sort, String where, String limit ) {
        List<T> models = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.instance.openDatabase();
        if (!this.checkDatabase(database)) {
            return models;
        }

        Cursor cursor = null;
        try {
            // Null columns read every column; readModel matches them to fields by name.
            cursor = database.query(this.getTableName(), null, where, null, null, null, this.buildOrderBy(sort), limit);
            while (cursor.moveToNext()) {
                models.add(this.readModel(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // In finally, so a failing query still gives back its share of the connection.
            DatabaseManager.instance.closeDatabase(database);
        }
        return models;
    }

    /**
     * Fills a new model from the cursor's current row. Fields without a column of their name keep
     * their initial value, and so do primitive fields whose column is NULL.
     */
    private T readModel( Cursor cursor ) {
        T model = (T)this.createModel();
        for ( Field field : this.getSortedFields() ) {
            int index = cursor.getColumnIndex(field.getName());
            // id is read after the loop; fields whose type has no SQL type are not read.
            if (index < 0 || field.getName().equals("id") || this.getSqlType(field.getType()) == null) {
                continue;
            }
            try {
                if (cursor.isNull(index)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                } else {
                    field.set(model, this.readColumn(cursor, index, field.getType()));
                }
            } catch ( IllegalAccessException e ) {
                // A field that cannot be set is logged and skipped; the rest of the row is still
                // read.
                e.printStackTrace();
            }
        }
        int idIndex = cursor.getColumnIndex("id");
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            // id is set only when the column exists and holds a value.
            model.id = cursor.getLong(idIndex);
        }
        return model;
    }

    /**
     * Reads a column as the given field type. Booleans are stored as 1 or 0 and dates as epoch
     * milliseconds; other types are read as text.
     */
    private Object readColumn( Cursor cursor, int index, Type type ) {
        // A NULL column gives null, so findValue returns null for it as for no row.
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Integer.class || type == Integer.TYPE) {
            return cursor.getInt(index);
        } else if (type == Boolean.class || type == Boolean.TYPE) {
            return cursor.getInt(index) != 0;
        } else if (type == Float.class || type == Float.TYPE) {
            return cursor.getFloat(index);
        } else if (type == Double.class || type == Double.TYPE) {
            return cursor.getDouble(index);
        } else if (type == Long.class || type == Long.TYPE) {
            return cursor.getLong(index);
        } else if (type == Date.class) {
            // Stored milliseconds since the epoch: 1000 reads back as one second after it.
            return new Date(cursor.getLong(index));
        }
        // The field must then accept a String; another type makes field.set throw
        // IllegalArgumentException, which is not caught.
        Log.d("Unknown Type", String.valueOf(type));
        return cursor.getString(index);
    }

    /**
     * For example, (sortOrder, true) and (name, false) give "sortOrder ASC, name DESC". Null or
     * empty gives null, which leaves out ORDER BY.
     */
    private String buildOrderBy( List<QueryParam> sort ) {
        if (sort == null || sort.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for ( QueryParam param : sort ) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // The column must name a column of this table; it is written into the clause
            // unchanged.
            builder.append(param.column);
            builder.append(param.ascending ? " ASC" : " DESC");
        }
        return builder.toString();
    }
}
