/*
 * Static helpers that run inserts, updates, deletes and queries on the messages table through the
 * helper that App supplies. Every method opens a writable database, runs its one statement and
 * closes the database before returning, so no connection or cursor is kept between calls. Reads
 * turn each cursor row into a Message by looking up columns by name. The paged loadUser returns a
 * user's messages newest first, twenty at a time, and getLastUser picks only the newest.
 */
package com.dalrovan.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrovan.classes.App;

import java.util.ArrayList;

public class MessagesTable  {

    /**
     * Inserts every field except id, which SQLite fills by autoincrement, so message.id is ignored
     * here; returns the new row id, or -1 if the insert fails.
     */
    public static long Save(Message message){
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("user_id", message.user_id);
        cv.put("from_id", message.from_id);
        cv.put("body", message.body);
        cv.put("read_state", message.read_state);
        cv.put("date", message.date);
        cv.put("out", message.out);
        cv.put("attachments", message.attachments);
        long returnID = db.insert("messages", "id", cv);
        db.close();
        return returnID;
    }

    /**
     * Changes only read_state of the row whose id matches; nothing changes when no row has that
     * id.
     */
    public static void setRead_state(int id, int read_state){
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        String strFilter = "id="+id;
        ContentValues args = new ContentValues();
        args.put("read_state", read_state);
        db.update("messages", args, strFilter, null);
        db.close();
    }


    public static void Delete(long id){
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        db.delete("messages", "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * A null where clause matches every row, so the table is emptied but kept.
     */
    public static void Clear(){
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        db.delete("messages", null, null);
        db.close();
    }

    /**
     * Returns all of a user's messages in whatever order SQLite yields them, since there is no
     * ORDER BY; an empty list when the user has none.
     */
    public static ArrayList<Message> loadUser(int user_id) {
        ArrayList<Message> list= new ArrayList<>();
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        String query = "SELECT * FROM messages WHERE (user_id=" + user_id + ")";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Message message = new Message(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("user_id")),
                    cursor.getInt(cursor.getColumnIndex("from_id")),
                    cursor.getString(cursor.getColumnIndex("body")),
                    cursor.getInt(cursor.getColumnIndex("read_state")),
                    (long)cursor.getInt(cursor.getColumnIndex("date")),
                    cursor.getInt(cursor.getColumnIndex("out")),
                    cursor.getString(cursor.getColumnIndex("attachments")));
            list.add(message);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * One page of up to twenty messages for a user, highest id first. Offset counts rows to skip,
     * so offset 20 gives rows 21 to 40; offset 0 switches to the query without OFFSET, which
     * returns the same first page.
     */
    public static ArrayList<Message> loadUser(int user_id, int offset) {
        ArrayList<Message> list= new ArrayList<>();
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        String query = "SELECT * FROM messages WHERE (user_id=" + user_id + ") ORDER BY id DESC LIMIT 20 OFFSET "+offset;
        if(offset == 0) query = "SELECT * FROM messages WHERE (user_id=" + user_id + ") ORDER BY id DESC LIMIT 20";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Message message = new Message(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("user_id")),
                    cursor.getInt(cursor.getColumnIndex("from_id")),
                    cursor.getString(cursor.getColumnIndex("body")),
                    cursor.getInt(cursor.getColumnIndex("read_state")),
                    (long)cursor.getInt(cursor.getColumnIndex("date")),
                    cursor.getInt(cursor.getColumnIndex("out")),
                    cursor.getString(cursor.getColumnIndex("attachments")));
            list.add(message);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Newest message of the user by id, or null when the user has none; LIMIT 1 means the loop
     * body runs at most once.
     */
    public static Message getLastUser(int user_id) {
        Message message = null;
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        String query = "SELECT * FROM messages WHERE (user_id=" + user_id + ") ORDER BY id DESC LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            message = new Message(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("user_id")),
                    cursor.getInt(cursor.getColumnIndex("from_id")),
                    cursor.getString(cursor.getColumnIndex("body")),
                    cursor.getInt(cursor.getColumnIndex("read_state")),
                    (long)cursor.getInt(cursor.getColumnIndex("date")),
                    cursor.getInt(cursor.getColumnIndex("out")),
                    cursor.getString(cursor.getColumnIndex("attachments")));
        }
        cursor.close();
        db.close();
        return message;
    }
}
