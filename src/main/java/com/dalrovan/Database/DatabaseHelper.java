/*
 * Opens the app's SQLite database and, on first creation, makes one messages table whose columns
 * match the fields of Message; MessagesTable reads and writes that table through this helper.
 */
package com.dalrovan.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
    static final String dbName="DalroVanDB";

    public DatabaseHelper(Context context)
    {
        super(context, dbName, null, 31);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY autoincrement, user_id INTEGER, from_id INTEGER, body TEXT, read_state INTEGER, date INTEGER, out INTEGER, attachments TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


}
