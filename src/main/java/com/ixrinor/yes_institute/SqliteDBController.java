/*
 * Opens a local SQLite database at version 1, under the file name the caller passes. Creating and
 * upgrading run nothing, so a new database file starts with no tables until other code makes them.
 */
package com.ixrinor.yes_institute;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteDBController extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public SqliteDBController(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // institute_registration is created by UserVerificationActivity once an OTP is verified
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
