package com.quavonix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's open helper. Subclasses create and upgrade their tables in onCreate and onUpgrade,
 * and the instance is handed to DatabaseManager.initialize, through which every query opens it.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    /**
     * version goes to SQLiteOpenHelper; raising it runs onUpgrade on the next open.
     */
    public BaseDatabaseHelper( Context context, String name, CursorFactory factory, int version ) {
        super(context, name, factory, version);
    }
}
