/*
 * Tests the message rows that RecyclerAdapterMessages renders inside ChatActivity. Messages are
 * written straight into the database for a thread, the chat is opened with openChat, and single
 * rows are read with row(rows, i). Status flags pick the status text and icon. Runs of one sender
 * pick top, center, bottom or single bubble shapes, and only the last bubble of a run shows a
 * picture. The other tests cover linked text, a typing row, and tap and long press. @Before logs
 * in first, so mine holds this account's id in every test.
 */
package mtc.ps.openheart;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

import mtc.ps.openheart.activites.ChatActivity;
import mtc.ps.openheart.adapters.RecyclerAdapterMessages;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** RecyclerAdapterMessages as ChatActivity shows it: row kind, status, bubble shapes, tap and long press. */
public class MessageRowsTest extends ChatTestBase {
    /**
     * Id used for the other party in every thread. No account is registered for it here.
     */
    private static final int ANN = 900001;
    private int mine;

    @Before
    public void logInFirst() throws Exception {
        logIn("Viewer");
        mine = myId();
    }

    /**
     * Returns the drawable resource id the drawable was created from, so backgrounds and icons can
     * be compared by resource.
     */
    private static int resId(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void eachStatusPairHasItsTextAndIcon() {
        // Each pair fills the last two flags of message(). Traced against texts and icons, {0,0}
        // gives Sent, {1,0} Delivered, {1,1} Seen and {0,1} "Sending…".
        int[][] flags = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < flags.length; i++) {
            // Ids 11 to 14 rise with i, and the test expects row i to show message i.
            Message m = message(601, 11 + i, mine, ANN, "m" + i, flags[i][0], flags[i][1]);
            m.setF_UserAvatar("GetUserImage.aspx?userid=" + mine); // I have a picture, ANN has none
            db().addNewMessage(m);
        }
        RecyclerView rows = openChat(601).findViewById(R.id.rvMessages);
        String[] texts = {"Sent", "Delivered", "Seen", "Sending…"};
        // seen shows the recipient's picture, or the default avatar when the recipient has none
        int[] icons = {R.drawable.sent_png, R.drawable.deleverd_png, R.drawable.deafult_avatar, R.drawable.svg_sent2};
        for (int i = 0; i < flags.length; i++) {
            View row = row(rows, i);
            assertEquals(texts[i], text(row, R.id.txtMessageStatus));
            android.graphics.drawable.Drawable icon = ((ImageView) row.findViewById(R.id.imgMessageStatus)).getDrawable();
            // A missing icon maps to 0, so the mismatch is reported with the status text rather
            // than a NullPointerException.
            assertEquals(texts[i], icons[i], icon == null ? 0 : resId(icon));
        }
    }

    @Test
    public void rowKindAndBubbleShapeFollowTheRunsOfOneSender() {
        // Two runs of three, then two single messages. The expected shapes are top, center, bottom
        // for each run of three and the plain shape for each single.
        int[] from = {mine, mine, mine, ANN, ANN, ANN, mine, ANN};
        for (int i = 0; i < from.length; i++) {
            // The recipient is always the other party, and flags 1,1 mark every message seen.
            db().addNewMessage(message(602, 21 + i, from[i], from[i] == mine ? ANN : mine, "m" + i, 1, 1));
        }
        RecyclerView rows = openChat(602).findViewById(R.id.rvMessages);
        int[] shapes = {R.drawable.message_sender_top, R.drawable.message_sender_center, R.drawable.message_sender_bottom,
                R.drawable.message_reciver_top, R.drawable.message_reciver_center, R.drawable.message_reciver_bottom,
                R.drawable.message_sender, R.drawable.message_reciver};
        // the status picture (sender) or avatar (receiver) shows only beside the last bubble of a run
        int[] picture = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < from.length; i++) {
            View row = row(rows, i);
            assertEquals("row " + i, shapes[i], resId(row.findViewById(R.id.message_container).getBackground()));
            boolean sender = from[i] == mine;
            View status = row.findViewById(R.id.txtMessageStatus), avatar = row.findViewById(R.id.imgUser);
            // Sender rows have a status view and no avatar, while receiver rows have the reverse.
            // The two kinds use different layouts.
            if (sender) {
                assertNotNull(status);
                assertNull(avatar);
            } else {
                assertNull(status);
                assertNotNull(avatar);
            }
            assertEquals("row " + i, picture[i], row.findViewById(sender ? R.id.imgMessageStatus : R.id.imgUser).getVisibility());
        }
    }

    @Test
    public void addressesAndLinksInAMessageAreLinked() {
        String text = "Mail ann@example.org or see http://example.org/faq";
        db().addNewMessage(message(604, 41, ANN, mine, text, 1, 1));
        db().addNewMessage(message(604, 42, mine, ANN, text, 0, 0));
        RecyclerView rows = openChat(604).findViewById(R.id.rvMessages);
        // Row 0 is an incoming read message and row 1 an outgoing unsent one. Both must link the
        // same text.
        for (int i = 0; i < 2; i++) {
            // A TreeSet makes the check independent of span order and folds duplicate links.
            TreeSet<String> links = new TreeSet<>();
            for (URLSpan link : ((TextView) row(rows, i).findViewById(R.id.message)).getUrls()) {
                links.add(link.getURL());
            }
            // The bare address must become a mailto: link.
            assertEquals(new TreeSet<>(Arrays.asList("http://example.org/faq", "mailto:ann@example.org")), links);
        }
    }

    @Test
    public void aTypingRowAfterTheLastMessageLeavesItsBubblePlain() {
        db().addNewMessage(message(605, 51, ANN, mine, "a", 1, 1));
        db().addNewMessage(message(605, 52, mine, ANN, "b", 1, 1));
        db().addNewMessage(message(606, 53, mine, ANN, "c", 1, 1));
        db().addNewMessage(message(606, 54, ANN, mine, "d", 1, 1));
        // In thread 605 the last message, row 1, is mine, so it expects the plain sender shape. In
        // 606 the last message is ANN's, so it expects the plain receiver shape.
        int[][] threadAndShape = {{605, R.drawable.message_sender}, {606, R.drawable.message_reciver}};
        for (int[] expected : threadAndShape) {
            RecyclerView rows = openChat(expected[0]).findViewById(R.id.rvMessages);
            ((RecyclerAdapterMessages) rows.getAdapter()).typing(true);
            rows.getAdapter().notifyItemChanged(1);
            // The typing row must not count as a following bubble, so the last message keeps its
            // single shape.
            assertEquals(expected[1], resId(row(rows, 1).findViewById(R.id.message_container).getBackground()));
            // The typing row exists at index 2.
            assertNotNull(row(rows, 2));
        }
    }

    @Test
    public void tapShowsOrHidesTheTimeAndLongPressCopies() {
        db().addNewMessage(message(603, 31, ANN, mine, "Call me at 5", 1, 1));
        db().addNewMessage(message(603, 32, mine, ANN, "Sure", 0, 0));
        ChatActivity chat = openChat(603);
        RecyclerView rows = chat.findViewById(R.id.rvMessages);
        View theirs = row(rows, 0), mineRow = row(rows, 1);
        // The time and status start visible. One tap hides both, and a second tap shows them
        // again.
        mineRow.performClick();
        assertEquals(View.GONE, mineRow.findViewById(R.id.time).getVisibility());
        assertEquals(View.GONE, mineRow.findViewById(R.id.txtMessageStatus).getVisibility());
        mineRow.performClick();
        assertEquals(View.VISIBLE, mineRow.findViewById(R.id.time).getVisibility());
        assertEquals(View.VISIBLE, mineRow.findViewById(R.id.txtMessageStatus).getVisibility());
        // A tap on an incoming row hides its time in the same way.
        theirs.performClick();
        assertEquals(View.GONE, theirs.findViewById(R.id.time).getVisibility());

        // A long press copies the message text to the clipboard and shows a toast.
        theirs.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) OHAPP.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Call me at 5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied", ShadowToast.getTextOfLatestToast());
    }
}
