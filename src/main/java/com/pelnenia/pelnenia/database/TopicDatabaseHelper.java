/*
 * Creates the settings database that holds Settings rows. A version change is handled by dropping
 * the table and recreating it.
 */
package com.pelnenia.pelnenia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quavonix.database.BaseDatabaseHelper;
import com.pelnenia.pelnenia.database.modelobjects.Settings;

public class TopicDatabaseHelper extends BaseDatabaseHelper {

	public TopicDatabaseHelper(Context context) {

		super(context, "PelneNiaTopicDB", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Settings dummyObj = new Settings();
		dummyObj.createTable(db);
	}

	/**
	 * Dropping and recreating the table deletes every stored setting, so the rows must be
	 * downloaded again after an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Settings dummyObj = new Settings();
		dummyObj.dropTable(db);

		onCreate(db);
	}
}
