/*
 * Derives a table description from a model class's public fields by reflection: table name,
 * primary key name and Java type, a name-sorted field list, and the SQL column type for each
 * supported Java type. The key name is found first and cached, and the sorted field list depends
 * on it, since it decides whether the id field is kept. getPrimaryType and getPrimaryValue then
 * look the key up in that sorted list. Field reads go through getFieldValue, and date strings are
 * parsed with the pattern from getDateFormat.
 */
package com.quavonix.database.modelobjects;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public abstract class EntityMapper<T extends DatabaseModel, A> {

    /**
     * Holds the row id, which serves as the primary value when the model has no "<ClassName>ID"
     * field.
     */
    public long id;
    /**
     * These three fields are lazily filled caches; once set, they are not recomputed for this
     * instance.
     */
    private String privatePrimaryKey;
    private Type privatePrimaryType;
    private Field[] privateSortedFields;

    /**
     * Returns a new mutable one-element list; the lookup code starts its candidate key list from
     * it.
     */
    public List<String> wrapInList( String value ) {
        List<String> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    public abstract T createModel();

    /**
     * Built once: every public field, inherited ones included, minus serialVersionUID, names
     * starting with "$", and "id" when a named key exists. It is then sorted by name ignoring
     * case, so "age" comes before "Name"; CREATE TABLE column order and toString follow this
     * order.
     */
    public Field[] getSortedFields() {
        if ( privateSortedFields == null ) {
            Vector<Field> vector = new Vector<>();
            for ( Field field : this.getClass().getFields() ) {
                if (!field.getName().equals("serialVersionUID")) {
                    if (!field.getName().startsWith("$")) {
                        // id is kept only when it is itself the primary key.
                        if (!(field.getName().equals("id") && !this.getPrimaryKey().equals("id"))) {
                            vector.add(field);
                        }
                    }
                }
            }

            this.privateSortedFields = new Field[vector.size()];
            vector.copyInto(this.privateSortedFields);
            Arrays.sort(this.privateSortedFields, new Comparator<Field>() {
                @Override
                public int compare( Field o1, Field o2 ) {
                    return compareFields(o1, o2);
                }

                public int compareFields( Field field1, Field field2 ) {
                    return field1.getName().compareToIgnoreCase(field2.getName());
                }

            });
        }
        return privateSortedFields;
    }

    public String getTableName() {
        return this.getClass().getSimpleName();
    }

    /**
     * The stamp (a field name) is not used here, so every date field shares this pattern unless a
     * subclass returns one per field; the pattern ends with a general time zone (z).
     */
    public String getDateFormat( String dateStamp ) {
        return "yyyy-MM-dd'T'HH:mm:ssz";
    }

    /**
     * An "id" key is typed Long; otherwise the type of the matching sorted field is used. If no
     * field matches, the cache stays null and the search is repeated on each call.
     */
    public Type getPrimaryType() {
        if (this.privatePrimaryType == null) {
            String primaryKey = this.getPrimaryKey();
            if (primaryKey.equalsIgnoreCase("id")) {
                this.privatePrimaryType = Long.class;
            } else {
                for ( Field field : this.getSortedFields() ) {
                    if (primaryKey.equalsIgnoreCase(field.getName())) {
                        this.privatePrimaryType = field.getType();
                        break;
                    }
                }
            }
        }
        return this.privatePrimaryType;
    }

    /**
     * Looks for a public field named "<SimpleClassName>ID" ignoring case, so class User with field
     * userId gives "userId" in the field's own spelling. If none exists, the key is "id".
     */
    public String getPrimaryKey() {
        if (this.privatePrimaryKey == null) {
            String tableName = this.getClass().getSimpleName() + "ID";
            for ( Field field : this.getClass().getFields() ) {
                if (tableName.equalsIgnoreCase(field.getName())) {
                    this.privatePrimaryKey = field.getName();
                    break;
                }
            }
            if (this.privatePrimaryKey == null) {
                this.privatePrimaryKey = "id";
            }
        }
        return this.privatePrimaryKey;
    }

    /**
     * Returns the key field's value, falling back to the id field when no sorted field matches the
     * key or the read fails. The cast to A is unchecked, so a wrong type shows up only where the
     * caller uses the value.
     */
    public A getPrimaryValue() {
        String primaryKey = this.getPrimaryKey();
        for ( Field field : this.getSortedFields() ) {
            if (primaryKey.equalsIgnoreCase(field.getName())) {
                try {
                    return this.getFieldValue(field);
                } catch ( IllegalAccessException e ) {
                    e.printStackTrace();
                }
            }
        }
        return (A)(Long)this.id;
    }

    /**
     * Only String, int, boolean, float, double, long (boxed or primitive) and Date fields are
     * read; primitives come back boxed from Field.get. Any other type is logged and yields null.
     */
    public A getFieldValue( Field field ) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == String.class) {
            return (A)field.get(this);
        } else if (type == Integer.class || type == Integer.TYPE) {
            return (A)field.get(this);
        } else if (type == Boolean.class || type == Boolean.TYPE) {
            return (A)field.get(this);
        } else if (type == Float.class || type == Float.TYPE) {
            return (A)field.get(this);
        } else if (type == Double.class || type == Double.TYPE) {
            return (A)field.get(this);
        } else if (type == Long.class || type == Long.TYPE) {
            return (A)field.get(this);
        } else if (type == Date.class) {
            return (A)field.get(this);
        } else {
            Log.d("Unknown Type", type.toString());
        }
        return null;
    }

    /**
     * Booleans map to INTEGER 0/1, and long and Date share REAL; the save path writes dates as
     * epoch milliseconds. null means the field gets no column in createTable and no line in
     * toString.
     */
    public String getSqlType( Class<?> type ) {
        String sqlType;
        if (type == String.class) { // STRING
            sqlType = "TEXT";
        } else if (type == Integer.class || type == Integer.TYPE) { // INTEGER
            sqlType = "INTEGER";
        } else if (type == Boolean.class || type == Boolean.TYPE) { // BOOLEAN
            sqlType = "INTEGER";
        } else if (type == Float.class || type == Float.TYPE) { // FLOAT
            sqlType = "REAL";
        } else if (type == Double.class || type == Double.TYPE) { // DOUBLE
            sqlType = "REAL";
        } else if (type == Long.class || type == Long.TYPE) { // LONG
            sqlType = "REAL";
        } else if (type == Date.class) { // DATE
            sqlType = "REAL";
        } else {
            sqlType = null;
            Log.d("Unknown Type", type.toString());
        }
        return sqlType;
    }

    /**
     * An unparseable value prints the exception and returns null, which toContentValues treats
     * like a missing property.
     */
    public Date parseDate( String stamp, String value ) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.getDateFormat(stamp));
        Date date;
        try {
            date = dateFormat.parse(value);
        } catch ( ParseException e ) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }
}
