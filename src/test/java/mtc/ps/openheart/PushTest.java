/*
 * Tests how the app handles pushes. push(type, json) from ChatTestBase hands a push of the given
 * type to the app. Type 0 carries a new message: it is stored only when addressed to this account,
 * shown as a notification, and reported back as delivered to the gateway. Types 1 and 2 update an
 * open chat's row to Delivered and Seen and set the stored flags. Type 3 with an empty body posts
 * a "miss you" notification and stores nothing. notifications() reads what was posted through the
 * shadow NotificationManager.
 */
package mtc.ps.openheart;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import mtc.ps.openheart.activites.ChatActivity;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: pushes from MyFirebaseMessagingService. */
public class PushTest extends ChatTestBase {

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) OHAPP.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void newMessageIsStoredNotifiedAndReportedDelivered() throws Exception {
        logIn("Pushed");
        // Notifications are switched on explicitly, so the new-message notification is expected to
        // be posted.
        OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification", true);
        JSONObject jill = other("Jill");
        // startChat builds a message from Jill to this account. The stored sender id checked below
        // confirms the direction.
        JSONObject first = startChat(jill, me, "Knock knock");
        push(0, first);

        List<Message> stored = db().getAllMessages(first.getInt("Am_Thread_ID"));
        assertEquals(1, stored.size());
        assertEquals("Knock knock", stored.get(0).getMessage());
        assertEquals(jill.getInt("id"), stored.get(0).getF_UserId());
        assertEquals(1, notifications().size());
        assertEquals("You have a new message",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Waits until the app has told the gateway, with status type 1, that the message reached
        // this device. The message and sender ids are among the parameters.
        waitFor(() -> appSent("Update_Message_Status", "Message_ID=" + first.getInt("id"),
                "Status_Type=1", "Am_F_User_ID=" + jill.getInt("id")));

        // a message for someone else is not kept
        push(0, startChat(jill, other("Kim"), "Not for you"));
        // Still one thread, so the push addressed to Kim was dropped and not stored.
        assertEquals(1, db().getAllChatThread().size());
    }

    @Test
    public void deliveredAndReadPushesUpdateTheOpenChat() throws Exception {
        logIn("Watcher");
        JSONObject leo = other("Leo");
        // incoming stores a message from Leo and returns its thread id, giving the chat one row
        // before the reply.
        int thread = incoming(leo, "Hi");
        ChatActivity chat = openChat(thread);
        ((EditText) chat.findViewById(R.id.eTxtMessage)).setText("Got it?");
        chat.findViewById(R.id.fabSendNewMessage).performClick();
        // Sending completes later, so the test waits until the reply is in the database as the
        // second message.
        waitFor(() -> db().getAllMessages(thread).size() == 2);
        String id = String.valueOf(db().getAllMessages(thread).get(1).getId());
        RecyclerView rows = chat.findViewById(R.id.rvMessages);
        assertEquals("Sent", text(row(rows, 1), R.id.txtMessageStatus));

        // A status update for the sent message, with Status_Type 1, is pushed while the chat is
        // open. The row text changes without reopening the chat.
        push(1, data(as(leo, "Update_Message_Status", "Am_F_User_ID", me.getString("id"), "Message_ID", id, "Status_Type", "1")));
        assertEquals("Delivered", text(row(rows, 1), R.id.txtMessageStatus));
        assertEquals(1, db().getAllMessages(thread).get(1).getIsDelivered());

        // Status_Type 2 moves the same row to Seen and sets the read flag in the database.
        push(2, data(as(leo, "Update_Message_Status", "Am_F_User_ID", me.getString("id"), "Message_ID", id, "Status_Type", "2")));
        assertEquals("Seen", text(row(rows, 1), R.id.txtMessageStatus));
        assertEquals(1, db().getAllMessages(thread).get(1).getIsReaded());
    }

    @Test
    public void otherPushesSayMissYouWhenTheAppIsClosed() throws Exception {
        logIn("Missed");
        // No activity is open after logIn, and the push carries an empty JSON body.
        push(3, new JSONObject());
        assertEquals(1, notifications().size());
        assertEquals("We miss you! Come back and chat",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // That push creates no chat thread.
        assertTrue(db().getAllChatThread().isEmpty());
    }
}
