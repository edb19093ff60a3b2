package com.quavonix.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database connection between threads. Every openDatabase must be matched by a
 * closeDatabase; the connection is closed only when the last user has closed it, so a background
 * save never loses its database to a query that finished on the main thread.
 */
public class DatabaseManager {

    /**
     * Null until initialize runs; every query reads it without a check.
     */
    public static DatabaseManager instance;

    private final SQLiteOpenHelper helper;
    /**
     * Number of openDatabase calls not yet matched by a closeDatabase.
     */
    private int openCount = 0;

    private DatabaseManager( SQLiteOpenHelper helper ) {
        this.helper = helper;
    }

    /**
     * Called once at start, before any model is queried or saved. A later call replaces the
     * helper.
     */
    public static synchronized void initialize( SQLiteOpenHelper helper ) {
        instance = new DatabaseManager(helper);
    }

    /**
     * The helper reopens the database when the last close shut it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        this.openCount++;
        return database;
    }

    public synchronized void closeDatabase( SQLiteDatabase database ) {
        // An extra close does not take the count below zero.
        if (this.openCount > 0) {
            this.openCount--;
        }
        // Only the last close shuts the connection; a null or already closed database is skipped.
        if (this.openCount == 0 && database != null && database.isOpen()) {
            database.close();
        }
    }
}
