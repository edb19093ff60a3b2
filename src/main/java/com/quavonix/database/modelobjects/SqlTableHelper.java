/*
 * Builds and runs table DDL and DELETE statements for a model described by EntityMapper.
 * createTable walks the name-sorted fields and gives each SQL-mappable field a column. The key
 * column gets PRIMARY KEY, and the others get a DEFAULT taken from the field's current value. A
 * model with no named key gets an id INTEGER PRIMARY KEY AUTOINCREMENT column at the end.
 * dropTable and deleteRows run on a database the caller supplies, while deleteWhere opens and
 * closes the shared database around one delete.
 */
package com.quavonix.database.modelobjects;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavonix.database.DatabaseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SqlTableHelper<T extends DatabaseModel, A> extends EntityMapper {

    /**
     * Example: a User model whose only mappable public fields are int age = 0, String name = null
     * and String userId produces "CREATE TABLE User ( age INTEGER DEFAULT 0, name TEXT, userId
     * TEXT PRIMARY KEY )", with no id column because userId is the key.
     */
    public void createTable( SQLiteDatabase database ) {
        if (!this.checkDatabase(database)) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(this.getTableName());
        builder.append(" ( ");

        Boolean isFirst = true;
        Boolean alreadySetPrimary = false;
        String primaryKey = this.getPrimaryKey();
        List<String> addedNames = new ArrayList<String>();
        for ( Field field : this.getSortedFields() ) {
            String sqlType = this.getSqlType(field.getType());
            if (sqlType != null) {
                // addedNames drops repeated names, since getFields can list both a hidden field
                // and the subclass field that hides it.
                if (!field.getName().equals("id") && !addedNames.contains(field.getName())) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        builder.append(", ");
                    }
                    addedNames.add(field.getName());

                    builder.append(field.getName());
                    builder.append(" ");
                    builder.append(sqlType);

                    // Compared case-sensitively; getPrimaryKey returns the field's own spelling,
                    // so the key field matches.
                    if (alreadySetPrimary == false && field.getName().equals(primaryKey)) {
                        alreadySetPrimary = true;

                        builder.append(" PRIMARY KEY");
                        // AUTOINCREMENT is added only when a subclass turns it on; SQLite accepts
                        // it only on an INTEGER PRIMARY KEY column.
                        if (usesAutoIncrement()) {
                            builder.append(" AUTOINCREMENT");
                        }
                    } else {
                        String defaultValue = null;
                        try {
                            defaultValue = this.getDefaultValue(field);
                        } catch ( IllegalAccessException e ) {
                            // the column is created without a default
                        }

                        if (defaultValue != null) {
                            builder.append(" DEFAULT ");
                            builder.append(defaultValue);
                        }
                    }
                }
            }
        }
        // No column matched the key, which happens when the key is "id", so the id column is
        // appended, after a separator when other columns came first.
        if (alreadySetPrimary == false) {
            if (!isFirst) {
                builder.append(", ");
            }
            builder.append("id INTEGER PRIMARY KEY AUTOINCREMENT");
        }
        builder.append(" )");
        Log.d("SQL Create", builder.toString());
        database.execSQL(builder.toString());
    }

    public void dropTable( SQLiteDatabase database ) {
        if (!this.checkDatabase(database)) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("DROP TABLE IF EXISTS ");
        builder.append(this.getTableName());
        database.execSQL(builder.toString());
    }

    /**
     * Turns the field's current value into an SQL literal for DEFAULT; a null value or unsupported
     * type yields null, so no DEFAULT is written.
     */
    public String getDefaultValue( Field field ) throws IllegalAccessException {
        Object fieldValue = this.getFieldValue(field);
        if (fieldValue == null) {
            return null;
        }

        String description;

        Class<?> type = field.getType();
        if (type == String.class) { // STRING
            // Wrapped in single quotes with inner quotes doubled, e.g. it's becomes 'it''s'.
            description = "\'" + ((String)field.get(this)).replace("\'", "\'\'") + "\'";
        } else if (type == Integer.class || type == Integer.TYPE) { // INTEGER
            description = "" + fieldValue;
        } else if (type == Boolean.class || type == Boolean.TYPE) { // BOOLEAN
            // Booleans become 1 or 0, matching the INTEGER column that getSqlType gives them.
            if ((Boolean)fieldValue)
                description = "1";
            else
                description = "0";
        } else if (type == Float.class || type == Float.TYPE) { // FLOAT
            description = "" + fieldValue;
        } else if (type == Double.class || type == Double.TYPE) { // DOUBLE
            description = "" + fieldValue;
        } else if (type == Long.class || type == Long.TYPE) { // LONG
            description = "" + fieldValue;
        } else if (type == Date.class) { // DATE
            // stored as epoch milliseconds, as the inserts write dates
            description = "" + ((Date)fieldValue).getTime();
        } else {
            Log.d("Unknown Type", type.toString());
            description = null;
        }
        return description;
    }

    /**
     * A subclass returns true to make its key column AUTOINCREMENT.
     */
    public boolean usesAutoIncrement() {
        return false;
    }

    /**
     * Only a null database is rejected; a closed one is logged and still returns true.
     */
    public boolean checkDatabase( SQLiteDatabase sqLiteDatabase ) {
        if (sqLiteDatabase == null) {
            Log.d(this.getClass().getSimpleName(), "Database Not Found");
            return false;
        } else if (!sqLiteDatabase.isOpen()) {
            Log.d(this.getClass().getSimpleName(), "Database is Closed");
        }
        return true;
    }

    /**
     * Opens the shared database for one delete and closes it in the finally block, even if the
     * delete throws.
     */
    public void deleteWhere( String fullQuery ) {
        SQLiteDatabase database = DatabaseManager.instance.openDatabase();
        if (!this.checkDatabase(database)) {
            return;
        }

        try {
            this.deleteRows(fullQuery, database);
        } finally {
            DatabaseManager.instance.closeDatabase(database);
        }
    }

    /**
     * fullQuery is appended after WHERE as given, e.g. "age > 3" gives "DELETE FROM User WHERE age
     * > 3"; null deletes every row.
     */
    public void deleteRows( String fullQuery, SQLiteDatabase database ) {
        StringBuilder deleteQuery = new StringBuilder();
        deleteQuery.append("DELETE");
        deleteQuery.append(" FROM ");
        deleteQuery.append(this.getTableName());
        if (fullQuery != null) {
            deleteQuery.append(" WHERE ");
            deleteQuery.append(fullQuery);
        }
        database.execSQL(deleteQuery.toString());
    }
}
