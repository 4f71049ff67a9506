/*
 * Checks DatabaseHandler directly on messages built by `message()`, with no gateway traffic. A
 * login comes first so that `myId()` gives the local user's id. The handler compares each message
 * against that id to choose the other side of a thread, the "You: " prefix and which messages
 * count as unread.
 */
package mtc.ps.openheart;

import org.junit.Before;
import org.junit.Test;

import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DatabaseHandler: the threads the list shows, message marks, blocks and other users' images. */
public class DatabaseRulesTest extends ChatTestBase {
    /**
     * These two user ids appear only in locally stored rows, and no account is registered for
     * them.
     */
    private static final int ANN = 900001, BOB = 900002;
    private int mine;

    @Before
    public void logInFirst() throws Exception {
        logIn("Keeper");
        // The id comes from the preferences written by `logIn`, and the assertions below compare
        // thread sides against it.
        mine = myId();
    }

    @Test
    public void threadsShowTheOtherSideTheLastMessageAndTheUnreadCount() {
        db().addNewMessage(message(501, 1, ANN, mine, "hello", 0, 0));
        db().addNewMessage(message(501, 2, ANN, mine, "again", 0, 0));
        // This is the last message in thread 501 and the local user sent it. The expected preview
        // is the first 28 characters of "You: " plus the text, followed by " ...".
        db().addNewMessage(message(501, 3, mine, ANN, "this reply is longer than the cut", 0, 0));
        db().addNewMessage(message(502, 4, mine, BOB, "hi", 0, 0));
        // This incoming text is exactly 28 characters, and it is expected whole, with no prefix
        // and no cut.
        db().addNewMessage(message(502, 5, BOB, mine, "abcdefghijklmnopqrstuvwxyz12", 1, 1));

        ChatThread withAnn = thread(501);
        assertEquals("Name" + ANN, withAnn.getUsername());
        assertEquals("You: this reply is longer th ...", withAnn.getLastMessage());
        assertTrue(withAnn.isHasUnReadedMessages());
        // Three messages in 501 have read 0, yet the count is 2: only Ann's incoming messages are
        // counted, not the local user's reply.
        assertEquals(2, withAnn.getUnReadedMessagesCount());
        assertEquals(mine, withAnn.getSenderId());
        assertEquals(ANN, withAnn.getReciverId());

        ChatThread withBob = thread(502);
        assertEquals("Name" + BOB, withBob.getUsername());
        assertEquals("abcdefghijklmnopqrstuvwxyz12", withBob.getLastMessage());
        assertFalse(withBob.isHasUnReadedMessages());
        // Bob sent the last message, yet the receiver id is still Bob. The receiver names the
        // other side of the thread, not whoever received the last message.
        assertEquals(BOB, withBob.getReciverId());
        // Five messages give two threads, one for each thread id.
        assertEquals(2, db().getAllChatThread().size());
    }

    @Test
    public void deliveredAndReadMarksChangeOnlyTheirMessage() {
        db().addNewMessage(message(503, 6, mine, ANN, "one", 0, 0));
        db().addNewMessage(message(503, 7, mine, ANN, "two", 0, 0));
        // The string passed is a message id, and only message 6 changes.
        db().markAsDelevried("6");
        Message one = db().getAllMessages(503).get(0), two = db().getAllMessages(503).get(1);
        assertEquals(1, one.getIsDelivered());
        assertEquals(0, one.getIsReaded());
        assertEquals(0, two.getIsDelivered());

        // Passing true marks message 7 delivered as well as read.
        db().markAsReaded("7", true);
        one = db().getAllMessages(503).get(0);
        two = db().getAllMessages(503).get(1);
        assertEquals(1, two.getIsDelivered());
        assertEquals(1, two.getIsReaded());
        assertEquals(0, one.getIsReaded());
    }

    @Test
    public void blockListHoldsEachUserUntilUnblocked() {
        db().blockUser(true, ANN);
        db().blockUser(true, BOB);
        db().blockUser(false, ANN);
        assertFalse(db().isBlocked(ANN));
        assertTrue(db().isBlocked(BOB));
        // A user who was never blocked reads as not blocked.
        assertFalse(db().isBlocked(mine));
    }

    @Test
    public void messagesKeepTheOtherSidesLatestImage() {
        Message in = message(504, 8, ANN, mine, "pic", 1, 1);
        in.setF_UserAvatar("GetUserImage.aspx?userid=" + ANN);
        in.setT_UserAvatar("mine.png");
        db().addNewMessage(in);
        // The stored image is the other side's avatar with Config.Base_Domain_URL in front. The
        // local user's own avatar is never stored, so its lookup gives null.
        assertEquals(Config.Base_Domain_URL + "GetUserImage.aspx?userid=" + ANN, db().getImageForUser(ANN));
        assertNull(db().getImageForUser(mine));

        Message out = message(504, 9, mine, ANN, "new pic?", 0, 0);
        out.setF_UserAvatar("mine.png");
        out.setT_UserAvatar("ann2.png");
        db().addNewMessage(out);
        // The avatar on the newer outgoing message replaces Ann's earlier image, so the latest
        // message wins.
        assertEquals(Config.Base_Domain_URL + "ann2.png", db().getImageForUser(ANN));
        assertNull(db().getImageForUser(mine));
    }
}
