/*
 * Saves JSON data into the model's SQLite table. Each save opens the shared database and runs its
 * work in one transaction on a new background thread. The database is then closed and the results
 * delivered on the main looper. Each JSON object is merged with the global parameters, matched to
 * an existing row by its primary key, turned into ContentValues field by field, and then updated
 * or inserted. Arrays are matched in rounds, so one findValues query serves many elements. The
 * public no-op methods marked Override are hooks: a subclass can veto, take over or add column
 * values and react after each saved record or batch.
 */
package com.quavonix.database.modelobjects;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.quavonix.database.DatabaseManager;
import com.pelnenia.pelnenia.AppDelegate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ModelRepository<T extends DatabaseModel, A> extends DatabaseBase {

    /**
     * Pairs the work run inside the transaction with the callback that receives its result on the
     * main thread.
     */
    private interface TransactionTask {

        public void onResult( List<Object> results );

        public List<Object> execute( SQLiteDatabase database );
    }

    public interface Completion {

        public void onResult( List<Object> results );
    }

    /**
     * The database is opened on the caller's thread and closed on the main thread after the task,
     * so each open here has one matching close. When checkDatabase rejects the database, onResult
     * runs at once on the caller's thread with null, and no close is made.
     */
    private void executeTask( final TransactionTask task ) {
        final SQLiteDatabase database = DatabaseManager.instance.openDatabase();
        if (!this.checkDatabase(database)) {
            task.onResult(null);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                database.beginTransaction();
                List<Object> saved = null;
                // A save that throws is rolled back, and onResult gets null as when no database
                // is available.
                try {
                    saved = task.execute(database);
                    // Marking success only after execute returns is what lets endTransaction
                    // commit; without this call every save would be rolled back.
                    database.setTransactionSuccessful();
                } catch (RuntimeException e) {
                    saved = null;
                } finally {
                    database.endTransaction();
                }
                final List<Object> results = saved;

                // The close and the callback are posted to the main looper, so completions run on
                // the UI thread in the order the transactions finish.
                Handler mainHandler = new Handler(AppDelegate.getAppContext().getMainLooper());
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        DatabaseManager.instance.closeDatabase(database);
                        task.onResult(results);
                    }
                };
                mainHandler.post(runnableCode);
            }
        });
        thread.start();
    }

    //<editor-fold desc="Public Models Save">
    public void saveElement( JsonElement jsonElement, Completion completion ) {
        // Same as the three-argument form with no global parameters.
        this.saveElement(jsonElement, null, completion);
    }

    /**
     * A JSON primitive or JsonNull is neither an array nor an object, so nothing is saved and
     * completion is never called.
     */
    public void saveElement( JsonElement jsonElement, Map<String, Object> globalParams, Completion completion ) {
        if (jsonElement.isJsonArray()) {
            this.saveArray(jsonElement.getAsJsonArray(), globalParams, completion);
        } else if (jsonElement.isJsonObject()) {
            this.saveObject(jsonElement.getAsJsonObject(), globalParams, completion);
        }
    }

    public void saveArray( final JsonArray jsonArray, final Map<String, Object> globalParams, final Completion completion ) {
        this.executeTask(new TransactionTask() {

            public List<Object> execute( SQLiteDatabase database ) {
                // Passing true makes rows with a named key be looked up again after insert, so
                // each result holds the key.
                return buildList(jsonArray, globalParams, true, database);
            }

            // Receives one key per object element (null when unknown); the whole list is null when
            // no database was found or the transaction failed.
            public void onResult( List<Object> results ) {
                if (completion != null) {
                    completion.onResult(results);
                }
            }

        });
    }

    public void saveObject( final JsonObject jsonObject, final Map<String, Object> globalParams, final Completion completion ) {
        this.executeTask(new TransactionTask() {

            @Override
            public void onResult( List<Object> results ) {
                if (completion != null) {
                    completion.onResult(results);
                }
            }

            @Override
            public List<Object> execute( SQLiteDatabase database ) {
                List<Object> list = new ArrayList<>();
                // Wrapped in a one-element list, so callers handle object and array saves the same
                // way.
                list.add(buildObject(jsonObject, globalParams, true, database));
                return list;
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Private Models Save">
    public List<Object> buildList( JsonArray jsonArray, Map<String, Object> globalParams, boolean queryAfterInsert, SQLiteDatabase database ) {
        // An empty array skips the lookup and does not call afterBatch.
        if (jsonArray.size() == 0) {
            return new ArrayList<>();
        }

        // Entry i is the existing key for element i, or null; the list has exactly one entry per
        // array element.
        List<A> primaryValues = this.findExistingList(jsonArray, database);
        List<Object> records = new ArrayList<>();
        for ( int i = 0; i < jsonArray.size(); ++i ) {
            JsonElement elem = jsonArray.get(i);
            // Non-object elements are skipped, so records can be shorter than the array, and its
            // positions then no longer match the array's.
            if (elem.isJsonObject()) {
                Object result = this.saveRecord(elem.getAsJsonObject(), primaryValues.get(i), globalParams, queryAfterInsert, database);
                records.add(result);
            }
        }
        // Called once per array, inside the same transaction, after every record has been written.
        this.afterBatch(database);
        return records;
    }

    public Object buildObject( final JsonObject jsonObject, final Map<String, Object> globalParams, boolean queryAfterInsert, SQLiteDatabase database ) {
        return this.saveRecord(jsonObject, this.findExisting(jsonObject, database), globalParams, queryAfterInsert, database);
    }

    /**
     * A non-null primaryValue means the row exists and is updated; a null one leads to an insert.
     */
    public Object saveRecord( JsonObject jsonObject, Object primaryValue, Map<String, Object> globalParams, boolean queryAfterInsert, SQLiteDatabase database ) {
        // Global parameters are written into the JSON object itself and replace any property of
        // the same name before conversion.
        JsonObject jsonRecord = this.applyValues(jsonObject, globalParams);
        ContentValues contentValues = this.toContentValues(primaryValue, jsonRecord, database);

        // putAll lets an extra value replace a column of the same name produced by
        // toContentValues.
        ContentValues extraValues = this.getExtraValues(primaryValue, jsonRecord, database);
        if (extraValues != null) {
            contentValues.putAll(extraValues);
        }

        String primaryKey = this.getPrimaryKey();
        if (primaryValue != null) {
            // The key is bound as a string argument, e.g. key 42 becomes "42" in the WHERE clause.
            database.update(this.getTableName(), contentValues, primaryKey + " =  ?", new String[] { String.valueOf(primaryValue) });
        } else if (primaryKey.equals("id")) {
            // For "id"-keyed tables the row id that insert returns becomes the result.
            primaryValue = database.insert(this.getTableName(), null, contentValues);
        } else {
            database.insert(this.getTableName(), null, contentValues);
            if (queryAfterInsert == true) {
                // With a named key the insert's row id is not the key, so the row is found again
                // from the JSON's key value; with queryAfterInsert false the result stays null.
                primaryValue = this.findExisting(jsonRecord, database);
            }
        }
        if (primaryValue != null) {
            // onSaved fires only for "id"-keyed tables; tables with a named key never reach it.
            if (primaryKey.equals("id")) {
                this.onSaved(primaryValue, jsonRecord, database);
            }
        }
        return primaryValue;
    }
    //</editor-fold>

    //<editor-fold desc="Lookup Query">
    private A findExisting( JsonObject jsonObject, SQLiteDatabase database ) {
        // Turns the JSON's key property into a clause such as "userId = 'abc'" and asks findValue
        // for the matching row's key, trying each candidate clause in order. It returns null when
        // the JSON has no usable key value or no row matches.
        String primaryKey = this.getPrimaryKey();

        List<String> keys = this.getLookupValues(jsonObject, primaryKey);
        if (keys == null) {
            return null;
        }
        for ( String value : keys ) {
            Object primaryValue = this.findValue(primaryKey, this.getPrimaryType(), getRelations(), value, database);
            if (primaryValue != null) {
                return (A)primaryValue;
            }
        }
        return null;
    }

    /**
     * Each element keeps a null key when it has no candidate clause, and every element does when
     * the table is empty.
     */
    private List<A> findExistingList( JsonArray jsonArray, SQLiteDatabase database ) {
        String primaryKey = this.getPrimaryKey();
        List<String> keys = this.wrapInList(primaryKey);

        List<List<String>> allKeys = new ArrayList<>();
        List<A> primaryValues = new ArrayList<>();

        int maxKeys = 0;
        // Stays true while no element has a candidate clause; in that case querying is skipped
        // entirely.
        Boolean allNull = true;
        // An empty table cannot match anything, so allKeys stays empty and the early return below
        // is taken.
        Boolean tableHasRows = this.hasRows(database);
        for ( int i = 0; i < jsonArray.size(); ++i ) {
            primaryValues.add(i, null);
            if (tableHasRows) {
                JsonElement elem = jsonArray.get(i);
                if (elem.isJsonObject()) {
                    List<String> elementKeys = this.findLookupValues(elem.getAsJsonObject(), primaryKey, keys);
                    if (allNull) {
                        if (elementKeys != null) {
                            allNull = false;
                        }
                    }
                    if (elementKeys != null && elementKeys.size() > maxKeys) {
                        maxKeys = elementKeys.size();
                    }
                    allKeys.add(i, elementKeys);
                } else {
                    // keeps allKeys in line with primaryValues
                    allKeys.add(i, null);
                }
            }
        }
        if (allNull) {
            return primaryValues;
        }

        // Round i sends the i-th clause of every still-unmatched element in one findValues call,
        // with null for elements already matched. findLookupValues gives at most one clause here,
        // so maxKeys is 0 or 1 unless a subclass returns more.
        for ( int i = 0; i < maxKeys; ++i ) {
            List<String> searchBy = new ArrayList<>();
            allNull = true;
            for ( int x = 0; x < allKeys.size(); ++x ) {
                if (primaryValues.get(x) == null) {
                    List<String> possibleKeys = allKeys.get(x);
                    if (possibleKeys != null && possibleKeys.size() > i) {
                        String saveKey = possibleKeys.get(i);
                        // Positions are filled in ascending order, so add(x, …) appends and keeps
                        // searchBy aligned with allKeys.
                        searchBy.add(x, saveKey);
                        if (allNull) {
                            if (saveKey != null) {
                                allNull = false;
                            }
                        }
                    } else {
                        searchBy.add(x, null);
                    }
                } else {
                    searchBy.add(x, null);
                }
            }
            // Stop once no unmatched element has a clause left for this round.
            if (allNull) {
                break;
            }

            List<A> queriedValues = this.findValues(primaryKey, this.getPrimaryType(), getRelations(), searchBy, database);
            // Results are applied by position, so findValues must return values aligned with
            // searchBy; a null leaves the earlier entry in place.
            for ( int x = 0; x < queriedValues.size(); ++x ) {
                A queriedValue = queriedValues.get(x);
                if (queriedValue != null) {
                    primaryValues.set(x, queriedValue);
                }
            }
        }
        return primaryValues;
    }

    private List<String> getLookupValues( JsonObject jsonObject, String primaryKey ) {
        List<String> keys = this.wrapInList(primaryKey);
        return this.findLookupValues(jsonObject, primaryKey, keys);
    }

    /**
     * Returns at most one clause, as a fixed-size list, or null when no listed key holds a
     * non-null value; callers try the entries in order.
     */
    public List<String> findLookupValues( JsonObject jsonObject, String primaryKey, List<String> keys ) {
        String value = this.buildLookupClause(jsonObject, primaryKey, keys);
        if (value != null) {
            return Arrays.asList(value);
        }
        return null;
    }

    /**
     * The first listed key present with a non-null value wins, and numbers are turned to text by
     * getAsString, e.g. {"userId": 7} gives "userId = '7'".
     */
    public String buildLookupClause( JsonObject jsonObject, String primaryKey, List<String> keys ) {
        for ( String key : keys ) {
            if (jsonObject.has(key)) {
                JsonElement primaryElem = jsonObject.get(key);
                if (primaryElem.isJsonNull() == false) {
                    String primaryValue = primaryElem.getAsString();
                    if (primaryValue != null) {
                        // single quotes inside the value are escaped for the quoted SQL string literal
                        return primaryKey + " = " + "'" + primaryValue.replace("'", "''") + "'";
                    }
                }
            }
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Override">
    public Boolean hasRows( SQLiteDatabase database ) {
        // True when countRows, called with no condition, reports at least one row.
        return this.countRows(null, database) > 0;
    }

    public JsonObject applyValues( JsonObject jsonObject, Map<String, Object> globalParams ) {
        // With no parameters or no object, the input is returned as it is.
        if (globalParams == null || jsonObject == null) {
            return jsonObject;
        }
        Set<String> setOfKeys = globalParams.keySet();
        for ( String key : setOfKeys ) {
            Object value = globalParams.get(key);
            if (value == null) {
                continue;
            }

            // Only the exact boxed classes match here, so other value types, such as Date, are
            // logged and skipped.
            Class<?> objClass = value.getClass();
            if (objClass == String.class) { // STRING
                jsonObject.addProperty(key, (String)value);
            } else if (objClass == Integer.class || objClass == Integer.TYPE) { // INTEGER
                jsonObject.addProperty(key, (Integer)value);
            } else if (objClass == Boolean.class || objClass == Boolean.TYPE) { // BOOLEAN
                jsonObject.addProperty(key, (Boolean)value);
            } else if (objClass == Float.class || objClass == Float.TYPE) { // FLOAT
                jsonObject.addProperty(key, (Float)value);
            } else if (objClass == Double.class || objClass == Double.TYPE) { // DOUBLE
                jsonObject.addProperty(key, (Double)value);
            } else if (objClass == Long.class || objClass == Long.TYPE) { // LONG
                jsonObject.addProperty(key, (Long)value);
            } else {
                Log.d("Unknown Object Type", objClass.toString());
            }
        }
        return jsonObject;
    }

    /**
     * Each field's column is read from the first of its getColumnNames (the field name, then any
     * names a subclass adds) present in the JSON. Missing or null properties are left out, so an
     * update keeps the stored value.
     */
    public ContentValues toContentValues( Object primaryValue, JsonObject jsonObject, SQLiteDatabase database ) {
        // The loop builds a partial row: only fields found in the JSON with a convertible value
        // become columns.
        ContentValues contentValues = new ContentValues();
        for ( Field field : this.getSortedFields() ) {
            // id is never written; for "id"-keyed tables it comes from the insert.
            if (!field.getName().equals("id")) {
                Class<?> type = field.getType();
                Object objValue = null;
                Boolean isFound = false;
                List<String> possibleKeysList = this.getColumnNames(field.getName());
                for ( String value : possibleKeysList ) {
                    // Once one name has matched with a non-null value, later names for the same
                    // field are ignored.
                    if (isFound == false && jsonObject.has(value) == true) {
                        JsonElement fieldElement = jsonObject.get(value);
                        if (fieldElement.isJsonNull() == false) {
                            isFound = true;
                            if (type == String.class) { // STRING
                                objValue = fieldElement.getAsString();
                            } else if (type == Integer.class || type == Integer.TYPE) { // INTEGER
                                objValue = fieldElement.getAsInt();
                            } else if (type == Boolean.class || type == Boolean.TYPE) { // BOOLEAN
                                // Booleans are turned into 1/0 here, so they reach the put below
                                // as Integer.
                                if (fieldElement.getAsBoolean()) {
                                    objValue = 1;
                                } else {
                                    objValue = 0;
                                }
                            } else if (type == Float.class || type == Float.TYPE) { // FLOAT
                                objValue = fieldElement.getAsFloat();
                            } else if (type == Double.class || type == Double.TYPE) { // DOUBLE
                                objValue = fieldElement.getAsDouble();
                            } else if (type == Long.class || type == Long.TYPE) { // LONG
                                objValue = fieldElement.getAsLong();
                            } else if (type == Date.class) {
                                // A date that fails to parse leaves objValue null, so the column
                                // is dropped just like a missing property.
                                Date date = this.parseDate(field.getName(), fieldElement.getAsString());
                                if (date != null) {
                                    objValue = date.getTime();
                                }
                            } else {
                                Log.d("Unknown Type", type.toString());
                            }
                        }
                    }
                }

                // Both hooks see the converted value, which may be null. isValueAllowed false
                // drops the column; isValueHandled true means the hook has already put its own
                // entry into contentValues.
                if (this.isValueAllowed(primaryValue, field.getName(), jsonObject, objValue, database) == false) {
                    continue;
                }
                if (this.isValueHandled(primaryValue, field.getName(), jsonObject, objValue, contentValues, database) == true) {
                    continue;
                }

                // A null value adds no column, which keeps the stored value on update and leaves
                // the column default on insert.
                if (objValue != null) {
                    if (objValue instanceof String) {
                        contentValues.put(field.getName(), (String)objValue);
                    } else if (objValue instanceof Integer) {
                        contentValues.put(field.getName(), (Integer)objValue);
                    } else if (objValue instanceof Boolean) {
                        if ((Boolean)objValue) {
                            contentValues.put(field.getName(), 1);
                        } else {
                            contentValues.put(field.getName(), 0);
                        }
                    } else if (objValue instanceof Float) {
                        contentValues.put(field.getName(), (Float)objValue);
                    } else if (objValue instanceof Double) {
                        contentValues.put(field.getName(), (Double)objValue);
                    } else if (objValue instanceof Long) {
                        contentValues.put(field.getName(), (Long)objValue);
                    } else if (objValue instanceof Date) {
                        Date dateObj = (Date)objValue;
                        contentValues.put(field.getName(), (Long)dateObj.getTime());
                    } else {
                        Log.d("Unknown Type", type.toString());
                    }
                }
            }
        }
        return contentValues;
    }

    /**
     * Default: no value is handled by the subclass, so each one goes through the normal put.
     */
    public boolean isValueHandled( Object primaryValue, String keyName, JsonObject jsonObject, Object value, ContentValues values, SQLiteDatabase database ) {
        return false;
    } // Override

    /**
     * Default: every column value is allowed.
     */
    public boolean isValueAllowed( Object primaryValue, String keyName, JsonObject jsonObject, Object value, SQLiteDatabase database ) {
        return true;
    } // Override

    /**
     * Default: no extra columns are added to the saved row.
     */
    public ContentValues getExtraValues( Object primaryValue, JsonObject jsonObject, SQLiteDatabase database ) {
        return null;
    } // Override

    public void onSaved( Object primaryValue, JsonObject jsonObject, SQLiteDatabase database ) {} // Override

    public void afterBatch( SQLiteDatabase database ) {} // Override

    /**
     * Default: no relations are passed to the findValue and findValues lookups.
     */
    public List<QueryParam> getRelations() {
        return null;
    } // Override
    //</editor-fold>
}
