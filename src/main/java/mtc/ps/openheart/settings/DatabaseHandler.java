/*
 * Keeps the chat app's local SQLite store of messages, blocked user ids and per-user avatar URLs,
 * and tells the rest of the app when messages change. New messages enter through addNewMessage,
 * which stores the row, records the other party's avatar URL through insertImage and broadcasts a
 * CHAT_MESSAGE intent. markAsDelevried and markAsReaded update the status flags, reload the row
 * and either broadcast it or, for a read message from someone else, post the status to the server
 * through setMessageStatus. getAllChatThread builds the conversation list by grouping messages per
 * thread and comparing user ids with the current user's id, which is read from shared preferences
 * as a numeric string and must be stored before these calls. Any schema version change drops and
 * recreates every table, which discards all stored rows.
 */
package mtc.ps.openheart.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mtc.ps.openheart.R;
import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.modules.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on the next open, which drops all three tables
     * together with their rows.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "OpenHertDB";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_BLOCKS = "blocks";
    private static final String TABLE_IMAGES = "images";
    /**
     * Alias of the SQLite rowid, assigned on insert because no value is ever put for it, so
     * ordering by it follows insertion order in getAllChatThread.
     */
    private static final String KEY_ID = "_id";

    /**
     * The read methods rely on the order in which these columns appear in CREATE TABLE, because
     * they read by index 1 to 14 rather than by name.
     */
    public static final String MESSAGE_ID = "id";
    public static final String MESSAGE_THREAD_ID = "Am_Thread_ID";
    public static final String MESSAGE_FROM_USER_ID = "Am_F_User_ID";
    public static final String MESSAGE_TO_USER_ID = "Am_T_User_ID";
    public static final String MESSAGE_MESSAGE = "Am_Messgae";
    public static final String MESSAGE_IS_DELEVERD = "Am_Delivered";
    public static final String MESSAGE_IS_READED = "Am_Read";
    public static final String MESSAGE_RECORD_DATE = "Am_Record_Date";
    public static final String MESSAGE_FROM_USER_NAME = "Am_F_User_Name";
    public static final String MESSAGE_TO_USER_NAME = "Am_T_User_Name";
    public static final String MESSAGE_FROM_USER_AVATAR = "Am_F_User_Avatar";
    public static final String MESSAGE_TO_USER_AVATAR = "Am_T_User_Avatar";
    public static final String MESSAGE_DELIVERED_LABLE = "Am_Delivered_Label";
    public static final String MESSAGE_READ_LABLE = "Am_Read_Label";

    /**
     * Blocks and images both name their user column user_id, each in its own table.
     */
    private static final String BLOCK_USER_ID = "user_id";

    private static final String IMAGE_USER_ID = "user_id";
    private static final String IMAGE_USER_IMAGE = "url";

    /**
     * Used to send the CHAT_MESSAGE broadcasts and to look up string resources.
     */
    Context context;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indexes used in getAllMessages, markAsDelevried and
        // markAsReaded: _id is 0, id is 1, thread id is 2, and so on up to the read label at 14.
        // Inserting or reordering a column here means changing every getInt/getString index in
        // those methods.
        String CREATE_MESSAGES_TABLE =
                "CREATE TABLE " + TABLE_MESSAGES + "("
                        + KEY_ID + " INTEGER PRIMARY KEY,"
                        + MESSAGE_ID + " INTEGER,"
                        + MESSAGE_THREAD_ID + " INTEGER,"
                        + MESSAGE_FROM_USER_ID + " INTEGER,"
                        + MESSAGE_TO_USER_ID + " INTEGER,"
                        + MESSAGE_MESSAGE + " TEXT,"
                        + MESSAGE_IS_DELEVERD + " INTEGER,"
                        + MESSAGE_IS_READED + " INTEGER,"
                        + MESSAGE_RECORD_DATE + " TEXT,"
                        + MESSAGE_FROM_USER_NAME + " TEXT,"
                        + MESSAGE_TO_USER_NAME + " TEXT,"
                        + MESSAGE_FROM_USER_AVATAR + " TEXT,"
                        + MESSAGE_TO_USER_AVATAR + " TEXT,"
                        + MESSAGE_DELIVERED_LABLE + " TEXT,"
                        + MESSAGE_READ_LABLE + " TEXT)";

        String CREATE_IMAGES_TABLE =
                "CREATE TABLE " + TABLE_IMAGES + "("
                        + KEY_ID + " INTEGER PRIMARY KEY,"
                        + IMAGE_USER_ID + " INTEGER,"
                        + IMAGE_USER_IMAGE + " TEXT)";

        String CREATE_BLOCKS_TABLE =
                "CREATE TABLE " + TABLE_BLOCKS + "("
                        + KEY_ID + " INTEGER PRIMARY KEY,"
                        + BLOCK_USER_ID + " INTEGER)";

        db.execSQL(CREATE_MESSAGES_TABLE);
        db.execSQL(CREATE_BLOCKS_TABLE);
        db.execSQL(CREATE_IMAGES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: every version change wipes all messages, blocks and images before
        // the schema is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
        onCreate(db);
    }

    /**
     * Stores one message, records the avatar of the other participant, then announces the message
     * to listeners with broadcast type 0.
     */
    public void addNewMessage(Message message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MESSAGE_ID, message.getId());
        values.put(MESSAGE_THREAD_ID, message.getThreadID());
        values.put(MESSAGE_FROM_USER_ID, message.getF_UserId());
        values.put(MESSAGE_TO_USER_ID, message.getT_UserId());
        values.put(MESSAGE_MESSAGE, message.getMessage());
        values.put(MESSAGE_IS_DELEVERD, message.getIsDelivered());
        // The read flag is stored as a string, but the INTEGER affinity of the column turns a
        // numeric string such as "0" back into an integer. The = 0 and = '0' filters elsewhere
        // therefore still match.
        values.put(MESSAGE_IS_READED, message.getIsReaded() + "");
        values.put(MESSAGE_RECORD_DATE, message.getRecordDate());
        values.put(MESSAGE_FROM_USER_NAME, message.getF_UserName());
        values.put(MESSAGE_TO_USER_NAME, message.getT_UserName());
        values.put(MESSAGE_FROM_USER_AVATAR, message.getF_UserAvatar());
        values.put(MESSAGE_TO_USER_AVATAR, message.getT_UserAvatar());
        values.put(MESSAGE_DELIVERED_LABLE, message.getIsDeliveredLable());
        values.put(MESSAGE_READ_LABLE, message.getIsReadedLable());


        // Inserting Row
        db.insert(TABLE_MESSAGES, null, values);

        // The current user's id is kept as a string. Integer.parseInt throws NumberFormatException
        // if it is not numeric, and by then the message row is already inserted.
        int cur = Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id"));
        // Stores the avatar of whichever party is not the current user. For example, with current
        // id 7, a message from 7 to 12 stores user 12 with Base_Domain_URL plus the recipient's
        // avatar path, and a message from 12 to 7 stores user 12 with the sender's path.
        // insertImage overwrites an existing row, so the newest avatar wins.
        insertImage(cur == message.getF_UserId() ? message.getT_UserId() : message.getF_UserId(), cur == message.getF_UserId() ? Config.Base_Domain_URL + message.getT_UserAvatar() : Config.Base_Domain_URL + message.getF_UserAvatar());
        db.close(); // Closing database connection

        // Listeners for this action tell events apart by the int extra type: 0 here for a new
        // message, 1 for delivered and 2 for read. Passing Message as an extra requires it to be
        // Parcelable or Serializable.
        Intent send_intent = new Intent("mtc.ps.openheart.CHAT_MESSAGE");
        send_intent.putExtra("type", 0);
        send_intent.putExtra("message", message);
        context.sendBroadcast(send_intent);
    }

    /**
     * Returns every stored message of one thread in whatever order SQLite yields them, since there
     * is no ORDER BY. An unknown thread gives an empty list.
     */
    public ArrayList<Message> getAllMessages(int threadId) {
        ArrayList<Message> messages = new ArrayList<Message>();
        String Query = "Select * from " + TABLE_MESSAGES + " where " + MESSAGE_THREAD_ID + " = " + threadId;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(Query, null);
        // moveToFirst is false for an empty result, so the do-while is skipped and no missing row
        // is read.
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                // Indexes follow the CREATE TABLE order, and index 0 (_id) is not copied into the
                // Message.
                message.setId(cursor.getInt(1));
                message.setThreadID(cursor.getInt(2));
                message.setF_UserId(cursor.getInt(3));
                message.setT_UserId(cursor.getInt(4));
                message.setMessage(cursor.getString(5));
                message.setIsDelivered(cursor.getInt(6));
                message.setIsReaded(cursor.getInt(7));
                message.setRecordDate(cursor.getString(8));
                message.setF_UserName(cursor.getString(9));
                message.setT_UserName(cursor.getString(10));
                message.setF_UserAvatar(cursor.getString(11));
                message.setT_UserAvatar(cursor.getString(12));
                message.setIsDeliveredLable(cursor.getString(13));
                message.setIsReadedLable(cursor.getString(14));
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    /**
     * Builds one ChatThread per distinct thread id. Each thread's newest row gives its preview,
     * and its oldest row identifies the other participant.
     */
    public ArrayList<ChatThread> getAllChatThread() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<ChatThread> chatThreads = new ArrayList<ChatThread>();
        int cur = Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id"));
        // Returns one row per distinct thread id, ordered by message id descending.
        String queryChatThraeds = "Select " + MESSAGE_THREAD_ID + " from " + TABLE_MESSAGES + " GROUP BY " + MESSAGE_THREAD_ID + " ORDER BY " + MESSAGE_ID + " DESC";
        Cursor cursorThreadData = null;
        Cursor cursorThreadData2 = null;
        Cursor cursorChatThraeds = null;
        Cursor cursorUnReadedMessagesCount = null;
        try {
            cursorChatThraeds = db.rawQuery(queryChatThraeds, null);
            if (cursorChatThraeds.moveToFirst()) {
                do {
                    ChatThread chatThread = new ChatThread();
                    chatThread.setThreadId(cursorChatThraeds.getInt(0));
                    // The newest row of the thread (highest _id, limit 1) supplies the last
                    // message, its date, and the names and avatars of both sides.
                    cursorThreadData = db.query(TABLE_MESSAGES, new String[]{MESSAGE_FROM_USER_ID, MESSAGE_FROM_USER_NAME, MESSAGE_TO_USER_ID,
                                    MESSAGE_TO_USER_NAME, MESSAGE_MESSAGE, MESSAGE_RECORD_DATE, MESSAGE_IS_READED, MESSAGE_FROM_USER_AVATAR, MESSAGE_TO_USER_AVATAR},
                            MESSAGE_THREAD_ID + " = ?", new String[]{String.valueOf(cursorChatThraeds.getInt(0))}, null, null, KEY_ID + " DESC", "1");
                    // The oldest row of the thread (lowest _id, limit 1) supplies the original
                    // sender and recipient, which are used to work out the other participant.
                    cursorThreadData2 = db.query(TABLE_MESSAGES, new String[]{MESSAGE_FROM_USER_ID, MESSAGE_TO_USER_ID},
                            MESSAGE_THREAD_ID + " = ?", new String[]{String.valueOf(cursorChatThraeds.getInt(0))}, null, null, KEY_ID + " ASC", "1");
                    // Each thread id came from an existing row, so both single-row queries find at
                    // least that row and moveToFirst lands on it.
                    cursorThreadData.moveToFirst();
                    cursorThreadData2.moveToFirst();
                    // Shows the other party. If the newest message was sent by the current user,
                    // this takes the recipient's name (column 3) and avatar (column 8); otherwise
                    // it takes the sender's (columns 1 and 7).
                    chatThread.setUsername(Integer.parseInt(cursorThreadData.getString(0)) == cur ? cursorThreadData.getString(3) : cursorThreadData.getString(1));
                    chatThread.setAvatar(Integer.parseInt(cursorThreadData.getString(0)) == cur ? cursorThreadData.getString(8) : cursorThreadData.getString(7));
                    int sender = cursorThreadData2.getInt(0);
                    int reciver = cursorThreadData2.getInt(1);
                    chatThread.setSenderId(Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id")));
                    // Example with current user 7: a first message from 12 to 7 gives reciver 7 ==
                    // cur, so the other participant is 12; a first message from 7 to 12 gives 12
                    // directly.
                    chatThread.setReciverId(reciver == cur ? sender : reciver);
                    String lastMessage = "";
                    // Prefixes the current user's own last message with the R.string.you text and
                    // a space.
                    if (cur == cursorThreadData.getInt(0)) {
                        lastMessage = context.getResources().getString(R.string.you) + " " + cursorThreadData.getString(4);
                    } else if (cur == cursorThreadData.getInt(0)) {
                        lastMessage = context.getResources().getString(R.string.you) + " " + cursorThreadData.getString(4);
                    } else {
                        lastMessage = cursorThreadData.getString(4);
                    }

                    // A 40-character preview becomes its first 28 characters plus " ...", so 32 in
                    // total. The you-prefix counts toward the 28.
                    if (lastMessage.length() > 28) {
                        lastMessage = lastMessage.substring(0, 28) + " ...";
                    }
                    chatThread.setLastMessage(lastMessage);
                    chatThread.setLastMessageDate(cursorThreadData.getString(5));

                    // Both variants count rows in this thread whose read flag is 0. The first
                    // excludes rows addressed to the current user, and the second excludes rows
                    // sent by the current user.
                    String queryUnReadedMessagesCount = cursorThreadData2.getString(0).equals(cur) ? "select * from " + TABLE_MESSAGES + " where " + MESSAGE_THREAD_ID + " = '" + cursorChatThraeds.getInt(0)
                            + "' and " + MESSAGE_IS_READED + " = '0' and " + MESSAGE_TO_USER_ID + " <> '" + cur + "'" :
                            "select * from " + TABLE_MESSAGES + " where " + MESSAGE_THREAD_ID + " = '" + cursorChatThraeds.getInt(0)
                                    + "' and " + MESSAGE_IS_READED + " = '0' and " + MESSAGE_FROM_USER_ID + " <> '" + cur + "'";
                    cursorUnReadedMessagesCount = db.rawQuery(queryUnReadedMessagesCount, null);
                    // getCount runs the query. The count is only set when it is above zero, so a
                    // thread with no unread rows keeps ChatThread's default count.
                    if (cursorUnReadedMessagesCount.getCount() > 0) {
                        chatThread.setHasUnReadedMessages(true);
                        chatThread.setUnReadedMessagesCount(cursorUnReadedMessagesCount.getCount());
                    } else {
                        chatThread.setHasUnReadedMessages(false);
                    }
                    // Adding to chatThreads
                    chatThreads.add(chatThread);
                    // The cursors are closed on each pass because the variables are reassigned for
                    // the next thread. The finally block covers the ones still open when an
                    // exception leaves the loop early.
                    cursorThreadData.close();
                    cursorThreadData2.close();
                    cursorUnReadedMessagesCount.close();
                } while (cursorChatThraeds.moveToNext());
            }
        } finally {
            if (cursorChatThraeds != null) {
                cursorChatThraeds.close();
            }
            if (cursorThreadData != null) {
                cursorThreadData.close();
            }
            if (cursorThreadData2 != null) {
                cursorThreadData2.close();
            }
            if (cursorUnReadedMessagesCount != null) {
                cursorUnReadedMessagesCount.close();
            }
        }
        return chatThreads;
    }

    /**
     * Marks a message delivered only while it is still unread, so a message already marked read
     * keeps its state. It then reloads the row and broadcasts type 1. If no row has this id, the
     * broadcast carries a Message with default fields.
     */
    public void markAsDelevried(String messageId) {
        Cursor cursorReadedMessageData = null;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put(MESSAGE_IS_DELEVERD, 1);
        // Writes 0, which the WHERE clause already requires, so the read flag is not changed.
        c.put(MESSAGE_IS_READED, 0);
        db.update(TABLE_MESSAGES, c, MESSAGE_ID + " = ? AND " + MESSAGE_IS_READED + " = 0", new String[]{messageId});
        Message message = new Message();
        try {
            String Query = "Select * from " + TABLE_MESSAGES + " where " + MESSAGE_ID + " = ?";
            // The same cursor is also held in the outer variable, so the finally block can close
            // it even if reading a column throws.
            Cursor cursor = cursorReadedMessageData = db.rawQuery(Query, new String[]{messageId});
            if (cursor.moveToFirst()) {
                // If several rows share this message id, the loop leaves the Message holding the
                // last one read.
                do {
                    message.setId(cursor.getInt(1));
                    message.setThreadID(cursor.getInt(2));
                    message.setF_UserId(cursor.getInt(3));
                    message.setT_UserId(cursor.getInt(4));
                    message.setMessage(cursor.getString(5));
                    message.setIsDelivered(cursor.getInt(6));
                    message.setIsReaded(cursor.getInt(7));
                    message.setRecordDate(cursor.getString(8));
                    message.setF_UserName(cursor.getString(9));
                    message.setT_UserName(cursor.getString(10));
                    message.setF_UserAvatar(cursor.getString(11));
                    message.setT_UserAvatar(cursor.getString(12));
                    message.setIsDeliveredLable(cursor.getString(13));
                    message.setIsReadedLable(cursor.getString(14));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursorReadedMessageData != null) {
                cursorReadedMessageData.close();
            }
        }
        Log.e("deleverd Message", "done " + messageId);
        Intent deleverd_intent = new Intent("mtc.ps.openheart.CHAT_MESSAGE");
        deleverd_intent.putExtra("type", 1);
        deleverd_intent.putExtra("message", message);
        context.sendBroadcast(deleverd_intent);
    }

    /**
     * Sets both flags to 1 for every row with this message id and reloads the row. It then either
     * broadcasts type 2 when the message is the user's own, or reports read status 2 to the server
     * naming the original sender.
     */
    public void markAsReaded(String messageId, boolean isMine) {
        Cursor cursorReadedMessageData = null;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put(MESSAGE_IS_DELEVERD, 1);
        c.put(MESSAGE_IS_READED, 1);
        db.update(TABLE_MESSAGES, c, MESSAGE_ID + " = ?", new String[]{messageId});
        Message message = new Message();
        try {
            String Query = "Select * from " + TABLE_MESSAGES + " where " + MESSAGE_ID + " = ?";
            Cursor cursor = cursorReadedMessageData = db.rawQuery(Query, new String[]{messageId});
            if (cursor.moveToFirst()) {
                do {
                    message.setId(cursor.getInt(1));
                    message.setThreadID(cursor.getInt(2));
                    message.setF_UserId(cursor.getInt(3));
                    message.setT_UserId(cursor.getInt(4));
                    message.setMessage(cursor.getString(5));
                    message.setIsDelivered(cursor.getInt(6));
                    message.setIsReaded(cursor.getInt(7));
                    message.setRecordDate(cursor.getString(8));
                    message.setF_UserName(cursor.getString(9));
                    message.setT_UserName(cursor.getString(10));
                    message.setF_UserAvatar(cursor.getString(11));
                    message.setT_UserAvatar(cursor.getString(12));
                    message.setIsDeliveredLable(cursor.getString(13));
                    message.setIsReadedLable(cursor.getString(14));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursorReadedMessageData != null) {
                cursorReadedMessageData.close();
            }
        }

        if (isMine) {
            Log.e("Readed Message", "done " + messageId);
            Intent readed_intent = new Intent("mtc.ps.openheart.CHAT_MESSAGE");
            readed_intent.putExtra("type", 2);
            readed_intent.putExtra("message", message);
            context.sendBroadcast(readed_intent);
        } else {
            Log.e("Readed Message", "post To server " + message.getF_UserId());
            // Status_Type 2 is the same number the local broadcast uses for read. The request
            // carries the original sender's id and the message id.
            setMessageStatus(message.getF_UserId(), message.getId(), 2);
        }

    }

    /**
     * Removes every message, which also empties the thread list, since threads are derived only
     * from message rows.
     */
    public void deleteAllChatThreads() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_MESSAGES);
        db.close();
    }

    public void deleteAllBlockedUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_BLOCKS);
        db.close();
    }

    public void deleteAllPhotos() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_IMAGES);
        db.close();
    }

    /**
     * Deletes one conversation's messages and leaves the images and blocks tables unchanged.
     */
    public void deleteChatThread(int threadId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGES, MESSAGE_THREAD_ID + " = ?", new String[]{String.valueOf(threadId)});
        db.close();
    }

    /**
     * Posts a status change asynchronously through the app's Volley request queue. The outcome
     * only produces log lines and never changes the local database.
     */
    void setMessageStatus(final int Am_F_User_ID, final int Message_ID, final int Status_Type) {

        StringRequest statusRequest = new StringRequest(Request.Method.POST, Config.UPDATE_MESSAGE_STATUS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("status " + Status_Type + " message response" , response);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // ErrorId 0 and 404 are both accepted silently, and any other id is logged as
                    // a server error. A body that is not JSON or lacks ErrorId ends in the
                    // JSONException handler.
                    switch (responseObj.getInt("ErrorId")) {
                        case 0:
                        case 404:
                            break;
                        default:
                            Log.e("status message error" , context.getResources().getString(R.string.server_error));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is only logged, and the status is not retried.
                Log.e("status message error" , context.getResources().getString(R.string.server_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the form body, so the stored email and
                // password are read at send time rather than when setMessageStatus is called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("Am_F_User_ID", "" + Am_F_User_ID);
                params.put("Message_ID", "" + Message_ID);
                params.put("Status_Type", "" + Status_Type);
                return params;
            }
        };
        OHAPP.getInstance().addToRequestQueue(statusRequest);
    }

    /**
     * Blocking inserts a new row on every call with no check for duplicates, so blocking the same
     * user twice yields two rows. Unblocking deletes all rows for that id, so a single unblock
     * clears them all.
     */
    public void blockUser(Boolean block, int userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (block){
            ContentValues values = new ContentValues();
            values.put(BLOCK_USER_ID, userId);
            // Inserting Row
            db.insert(TABLE_BLOCKS, null, values);
            Log.e("BLOCK" , "block user " + userId);
        } else {
            db.delete(TABLE_BLOCKS, BLOCK_USER_ID + " = ?", new String[]{String.valueOf(userId)});
            Log.e("BLOCK" , "un blocked user " + userId);
        }
        db.close();
    }

    /**
     * Returns true when at least one block row has this user id, so duplicate rows still read as
     * blocked.
     */
    public boolean isBlocked(int userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String Query = "Select * from " + TABLE_BLOCKS + " where " + BLOCK_USER_ID + " = " + userId;
        Cursor cursor = db.rawQuery(Query, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Returns null when the user has no image row. If several rows exist, the last one read wins.
     * Column 2 is url in the images table.
     */
    public String getImageForUser(int userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String url = null;
        String Query = "Select * from " + TABLE_IMAGES + " where " + IMAGE_USER_ID + " = " + userId;
        Cursor cursor = db.rawQuery(Query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    url = cursor.getString(2);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return url;
    }

    /**
     * Acts as an upsert keyed by user id: it checks for an existing row, then either inserts one
     * or updates its url. While only this method writes the table, each user keeps a single row.
     */
    public void insertImage(int userId, String imageName) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!isUserExistInImagesTable(userId)) {
            ContentValues values = new ContentValues();
            values.put(IMAGE_USER_ID, userId);
            values.put(IMAGE_USER_IMAGE, imageName);
            // Inserting Row
            db.insert(TABLE_IMAGES, null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put(IMAGE_USER_IMAGE, imageName);
            // Updating Row
            db.update(TABLE_IMAGES, values, IMAGE_USER_ID + " = ?", new String[]{String.valueOf(userId)});
        }
        db.close();
    }

    /**
     * Returns true when the count of matching rows is above zero.
     */
    public boolean isUserExistInImagesTable(int userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String Query = "Select * from " + TABLE_IMAGES + " where " + IMAGE_USER_ID + " = " + userId;
        Cursor cursor = db.rawQuery(Query, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }
}
