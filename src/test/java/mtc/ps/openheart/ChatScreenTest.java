/*
 * Drives ChatActivity under Robolectric with one logged-in account and other accounts that act
 * only through gateway calls. A thread is set up by `incoming`, which starts it on the gateway and
 * then delivers its first message as a push. Each test opens the chat on that stored thread and
 * acts through its views or toolbar menu. It then checks the local database, the latest toast, the
 * next started activity and, where it matters, the gateway's own answer. `logIn` must run first,
 * because it sets `me` and starts recording the requests the app sends.
 */
package mtc.ps.openheart;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import mtc.ps.openheart.activites.ChatActivity;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.modules.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 12, 13 and 14 on ChatActivity, and the gateway answers it branches on. */
public class ChatScreenTest extends ChatTestBase {

    @Test
    public void sendsAMessageAndShowsIt() throws Exception {
        logIn("Sender");
        JSONObject dana = other("Dana");
        // Dana's first message is already stored when the chat opens, so the thread holds one
        // message.
        int thread = incoming(dana, "Hello you");
        ChatActivity chat = openChat(thread);
        EditText input = chat.findViewById(R.id.eTxtMessage);
        View send = chat.findViewById(R.id.fabSendNewMessage);
        // Text that is only spaces is refused with a toast. Nothing is stored, so the wait below
        // for exactly 2 messages counts only the real reply.
        input.setText("   ");
        send.performClick();
        assertEquals("Enter a message to send", ShadowToast.getTextOfLatestToast());

        input.setText("How are you?");
        send.performClick();
        // Sending runs asynchronously, so this polls until the sent message has been stored after
        // Dana's.
        waitFor(() -> db().getAllMessages(thread).size() == 2);
        RecyclerView rows = chat.findViewById(R.id.rvMessages);
        // Position 0 is Dana's incoming message, so the reply just sent is row 1.
        View mine = row(rows, 1);
        assertEquals("How are you?", text(mine, R.id.message));
        assertEquals("Sent", text(mine, R.id.txtMessageStatus));
        // A successful send empties the input field.
        assertEquals("", input.getText().toString());
        Message stored = db().getAllMessages(thread).get(1);
        // The stored message runs from the logged-in user to Dana, not the other way.
        assertEquals(myId(), stored.getF_UserId());
        assertEquals(dana.getInt("id"), stored.getT_UserId());
        // the gateway holds it: dana can report it delivered
        assertEquals(0, as(dana, "Update_Message_Status", "Am_F_User_ID", me.getString("id"),
                "Message_ID", String.valueOf(stored.getId()), "Status_Type", "1").getInt("ErrorId"));
    }

    @Test
    public void showingAnUnreadIncomingMessageMarksItReadAndReportsIt() throws Exception {
        logIn("Reader");
        JSONObject eve = other("Eve");
        int thread = incoming(eve, "Did you see this?");
        // This gateway message id is what the app's read report must carry.
        int id = db().getAllMessages(thread).get(0).getId();
        // Before the chat opens, the pushed message is stored unread.
        assertEquals(0, db().getAllMessages(thread).get(0).getIsReaded());
        openChat(thread);
        // Opening the chat is enough to mark the message read and clear the thread's unread flag.
        assertEquals(1, db().getAllMessages(thread).get(0).getIsReaded());
        assertFalse(thread(thread).isHasUnReadedMessages());
        // `appSent` splits each recorded body on "&". The wait ends only when one
        // Update_Message_Status request holds both this id and status 2.
        waitFor(() -> appSent("Update_Message_Status", "Message_ID=" + id, "Status_Type=2"));
        // the gateway has it as read
        JSONObject onGateway = data(as(eve, "Update_Message_Status", "Am_F_User_ID", eve.getString("id"),
                "Message_ID", String.valueOf(id), "Status_Type", "1"));
        // Eve's own status call on the same message answers with Am_Read = 1, so the read report
        // reached the gateway.
        assertEquals(1, onGateway.getInt("Am_Read"));
    }

    @Test
    public void deletingTheThreadRemovesItAndReturnsToTheList() throws Exception {
        logIn("Deleter");
        // The second thread shows that deleting removes only the chosen thread's messages.
        int gone = incoming(other("Finn"), "Delete me");
        int kept = incoming(other("Gina"), "Keep me");
        ChatActivity chat = openChat(gone);
        chooseAndConfirm(chat, R.id.action_delete_thread);
        assertTrue(db().getAllMessages(gone).isEmpty());
        assertEquals(1, db().getAllMessages(kept).size());
        // The next started activity is checked only after the clock has moved 250 ms.
        passTime(250);
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void blockingReturnsToTheListAndBlockingAgainUnblocks() throws Exception {
        logIn("Blocker");
        JSONObject hank = other("Hank");
        int thread = incoming(hank, "Hey");
        ChatActivity chat = openChat(thread);
        chooseAndConfirm(chat, R.id.action_block_user);
        // Blocking goes through the gateway, so this waits until the local block list holds Hank.
        waitFor(() -> db().isBlocked(hank.getInt("id")));
        assertEquals("User blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
        // The gateway now refuses Hank's message to the blocker with ErrorId 506.
        assertEquals(506, as(hank, "Send_App_Message", "Am_Thread_ID", String.valueOf(thread), "Am_F_User_ID",
                hank.getString("id"), "Am_T_User_ID", me.getString("id"), "Am_Messgae", "?").getInt("ErrorId"));

        // The same menu item on an already blocked user unblocks instead, and the chat stays open.
        ChatActivity again = openChat(thread);
        chooseAndConfirm(again, R.id.action_block_user);
        waitFor(() -> !db().isBlocked(hank.getInt("id")));
        assertEquals("User unblocked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
        send(hank, me, thread, "Thanks"); // the gateway lets hank write again
    }

    @Test
    public void sendingToSomeoneWhoBlockedMeSaysSoAndReturnsToTheList() throws Exception {
        logIn("Blocked");
        JSONObject ivan = other("Ivan");
        int thread = incoming(ivan, "Bye");
        // Ivan bans the logged-in user on the gateway before the chat is opened.
        as(ivan, "Ban_App_Account", "Ap_Ban_User_ID", me.getString("id"));
        ChatActivity chat = openChat(thread);
        ((EditText) chat.findViewById(R.id.eTxtMessage)).setText("Wait!");
        chat.findViewById(R.id.fabSendNewMessage).performClick();
        // This waits for any toast to appear, then checks its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This user can't receive messages", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(chat.isFinishing());
        // The refused message is not stored, so only Ivan's first message remains.
        assertEquals(1, db().getAllMessages(thread).size());
    }
}
