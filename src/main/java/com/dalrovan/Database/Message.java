/*
 * Plain holder for one row of the messages table, with one public field per column; MessagesTable
 * builds it from cursor rows and copies its fields into inserts.
 */
package com.dalrovan.Database;

public class Message {
    public int id;
    public int user_id;
    public int from_id;
    public String body;
    public int read_state;
    public Long date;
    public int out;
    public String attachments;
    public Message(int id, int user_id, int from_id, String body, int read_state, Long date, int out, String attachments){
        this.id = id;
        this.user_id = user_id;
        this.from_id = from_id;
        this.body = body;
        this.read_state = read_state;
        this.date = date;
        this.out = out;
        this.attachments = attachments;
    }

}
