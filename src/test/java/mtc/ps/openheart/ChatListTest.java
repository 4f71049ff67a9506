/*
 * Drives MainActivity against the gateway server to check the thread list and the new-message
 * dialog. The first test follows one logged-in user through receiving messages, refreshing the
 * list, opening a thread and the settings, and leaving and re-entering the app. It counts
 * notifications to see whether is_app_opend was true at each push. The other tests open the dialog
 * through the floating button and check a found user, an empty age range, failed searches, a
 * search closed midway and an Arabic age range.
 */
package mtc.ps.openheart;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import mtc.ps.openheart.activites.ChatActivity;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.activites.SettingActivity;
import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the chat list and starting a chat with a stranger. */
public class ChatListTest extends ChatTestBase {

    @Test
    public void listShowsThreadsRefreshesOnArrivalAndOpensTheTappedOne() throws Exception {
        logIn("Lister");
        // Turns notifications on so the counts below reflect the pushes.
        OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification", true);
        JSONObject bella = other("Bella");
        int thread = incoming(bella, "Hi there");
        // setup runs create, start and resume, so onResume has already marked the app open and
        // loaded the thread list before the first assertions.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = shown.get();
        RecyclerView list = main.findViewById(R.id.rvChatThreads);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Bella", text(row, R.id.txtUsername));
        assertEquals("Hi there", text(row, R.id.txtLastMessage));
        assertEquals("1", text(row, R.id.txtUnreadCount));

        JSONObject second = send(bella, me, thread, "Are you there?");
        push(0, second);
        // The row is looked up again because reloading the list rebinds the rows.
        row = row(list, 0);
        assertEquals("Are you there?", text(row, R.id.txtLastMessage));
        assertEquals(second.getString("Am_Record_Date"), text(row, R.id.txtLastMessageDate));
        assertEquals("2", text(row, R.id.txtUnreadCount));
        // the app is open: only the first message, which came while it was closed, notified
        assertEquals(1, notificationCount(main));

        // The click goes through the view holder's listener to openChat; Robolectric records the
        // started ChatActivity intent instead of showing the screen.
        row.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        ChatThread opened = (ChatThread) next.getSerializableExtra("object");
        // The extra is the tapped thread itself, so its id and the other user's id come straight
        // from the stored row.
        assertEquals(thread, opened.getThreadId());
        assertEquals(bella.getInt("id"), opened.getReciverId());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar is the support action bar, so its menu holds the items inflated from
        // menu_main.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // back from the chat: the new list resumes before the chat stops, and the app stays open
        shown.pause();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, next).setup();
        // The intent that back records in the chat is the one used to build the new list below.
        chat.get().onBackPressed();
        chat.pause();
        // The new list resumes, which sets the flag and starts its two-second timer, before the
        // chat is stopped and destroyed.
        shown = Robolectric.buildActivity(MainActivity.class, shadowOf(chat.get()).getNextStartedActivity()).setup();
        chat.stop().destroy();
        // 3000 ms is longer than openTimer's 2000 ms, so its onFinish has run and the flag reads
        // true whatever the chat's later steps wrote.
        passTime(3000);
        JSONObject dana = other("Dana");
        JSONObject fromDana = startChat(dana, me, "Hello from Dana");
        // A message on a new thread adds a second row while the app counts as open, so the
        // notification count stays at 1.
        push(0, fromDana);
        assertEquals(2, ((RecyclerView) shown.get().findViewById(R.id.rvChatThreads)).getAdapter().getItemCount());
        assertEquals(1, notificationCount(main));
        // out of the app, a push notifies
        shown.pause().stop();
        push(0, send(dana, me, fromDana.getInt("Am_Thread_ID"), "Still there?"));
        assertEquals(2, notificationCount(main));
    }

    /**
     * Counts the notifications currently posted, as recorded by Robolectric's shadow of the
     * notification manager.
     */
    private static int notificationCount(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    @Test
    public void newMessageFindsSomeoneStoresTheFirstMessageAndOpensTheChat() throws Exception {
        logIn("Starter");
        other("Cora");
        // setupActivity creates and resumes the list before any thread is stored.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View dialog = openNewMessage(main);
        // Sending with an empty field only shows a toast; the search starts once text has been
        // entered.
        dialog.findViewById(R.id.btnStartMessage).performClick();
        assertEquals("Enter a message to send", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.eTxtMessage)).setText("Hello stranger");
        dialog.findViewById(R.id.btnStartMessage).performClick();
        // Calling passTime inside the condition lets the dialog's timers advance while the gateway
        // answer arrives on another thread.
        waitFor(() -> {
            passTime(100);
            return dialog.findViewById(R.id.founded_layout).getVisibility() == View.VISIBLE;
        });
        String found = text(dialog, R.id.foundedUserName);
        // The checks below confirm three things: the found user's thread was stored with the sent
        // message, ChatActivity was started for it, and the list already shows it.
        dialog.findViewById(R.id.btnOpenChat).performClick();

        ChatThread stored = db().getAllChatThread().get(0);
        assertEquals(found, stored.getUsername());
        assertEquals("You: Hello stranger", stored.getLastMessage());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        ChatThread opened = (ChatThread) next.getSerializableExtra("object");
        assertEquals(stored.getThreadId(), opened.getThreadId());
        assertEquals(stored.getReciverId(), opened.getReciverId());
        // The receiver must be the stranger, not the logged-in user.
        assertNotEquals(myId(), opened.getReciverId());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rvChatThreads)).getAdapter().getItemCount());
    }

    @Test
    public void nobodyInTheAgeRangeSaysSo() throws Exception {
        logIn("Lonely");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View dialog = openNewMessage(main);
        // drag the lower thumb to the top: only 100-year-olds, and there are none
        View range = dialog.findViewById(R.id.rangeSeekbar);
        long t = SystemClock.uptimeMillis();
        // Events at x 100000, far beyond the bar's width, pin the lower thumb at the maximum.
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100000, 0, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100000, 0, 0));
        ((EditText) dialog.findViewById(R.id.eTxtMessage)).setText("Anyone?");
        dialog.findViewById(R.id.btnStartMessage).performClick();
        waitFor(() -> {
            passTime(100);
            return "No one was found in this age range".equals(ShadowToast.getTextOfLatestToast());
        });
        // After an empty result the dialog is back at its input view and no thread is stored.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.inputs_layout).getVisibility());
        assertTrue(db().getAllChatThread().isEmpty());
    }

    @Test
    public void aSearchThatFailsGoesBackToTheMessageAndStopsVibrating() throws Exception {
        logIn("Unlucky");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View dialog = openNewMessage(main);
        ((EditText) dialog.findViewById(R.id.eTxtMessage)).setText("Hello?");
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // no answer, an error code, a found user without its data, and a page that is not JSON
        for (String answer : new String[]{null, "{\"ErrorId\":500}", "{\"ErrorId\":0,\"Data\":[]}", "<html>Error</html>"}) {
            // Each round replaces the app's request queue so that the gateway call gets this
            // answer; null makes the call fail without any answer.
            gatewayAnswers(answer);
            // Clearing the toasts makes waitFor wait for this round's server_error toast rather
            // than the previous round's.
            ShadowToast.reset();
            dialog.findViewById(R.id.btnStartMessage).performClick();
            waitFor(() -> {
                passTime(100);
                return main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast());
            });
            // The answer is passed as the assertion message, so a failure names its round; the
            // dialog must be back at its inputs with the loading view hidden.
            assertEquals(answer, View.VISIBLE, dialog.findViewById(R.id.inputs_layout).getVisibility());
            assertEquals(answer, View.GONE, dialog.findViewById(R.id.loading_layout).getVisibility());
            ShadowVibrator.reset();
            // The vibrator record was just cleared, so any vibration still scheduled by the search
            // would show a nonzero duration after these two seconds.
            passTime(2000);
            assertEquals(answer, 0, shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void closingTheDialogDuringTheSearchStopsIt() throws Exception {
        logIn("Closer");
        other("Dora");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View dialog = openNewMessage(main);
        ((EditText) dialog.findViewById(R.id.eTxtMessage)).setText("Hi");
        dialog.findViewById(R.id.btnStartMessage).performClick();
        // Closes the dialog right after starting, while the search is still running.
        dialog.findViewById(R.id.imgClose).performClick();
        // Waits until Start_App_Message has actually gone out, then lets three seconds pass so
        // that a late answer would have had time to store a thread.
        waitFor(() -> appSent("Start_App_Message"));
        passTime(3000);
        assertTrue(db().getAllChatThread().isEmpty());
    }

    @Test
    public void inArabicARangeSetWithTheUpperThumbAloneFindsSomeoneInsideIt() throws Exception {
        logIn("Arabic");
        // setting_language 0 is the Arabic setting this test relies on.
        OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language", 0);
        other("Older");
        // A 22-year-old, inside the range of 0 to 25 that the drag below sets.
        aged("Young", 22);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View dialog = openNewMessage(main);
        // in Arabic txtAgeFrom shows the upper thumb: drag it from 100 down until it reads 25
        View range = dialog.findViewById(R.id.rangeSeekbar);
        String upTo25 = dialog.getResources().getString(R.string.txtAgeFrom) + 25;
        long t = SystemClock.uptimeMillis();
        float x = range.getWidth();
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
        // Moves one pixel left per event until the label reads 25, and stops at the left edge so
        // the loop ends even if it never does.
        while (!upTo25.equals(text(dialog, R.id.txtAgeFrom)) && x > 0) {
            range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, --x, 0, 0));
        }
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
        // The lower thumb was never touched, and in Arabic txtAgeTo reads 0, so the request should
        // carry a From age of 25 and a To age of 0.
        assertEquals(dialog.getResources().getString(R.string.txtAgeTo) + 0, text(dialog, R.id.txtAgeTo));
        ((EditText) dialog.findViewById(R.id.eTxtMessage)).setText("مرحبا");
        dialog.findViewById(R.id.btnStartMessage).performClick();
        waitFor(() -> {
            passTime(100);
            return dialog.findViewById(R.id.founded_layout).getVisibility() == View.VISIBLE;
        });
        // Besides the two age fields in the request, the found user must be Young, the
        // 22-year-old.
        assertTrue(appSent("Start_App_Message", "Am_From_Age=25", "Am_To_Age=0"));
        assertEquals("Young", text(dialog, R.id.foundedUserName));
    }

    private static View openNewMessage(MainActivity main) {
        main.findViewById(R.id.fabNewMessage).performClick();
        // DialogFragment.show commits a fragment transaction that runs on the main looper, so a
        // short idle is needed before the fragment has a view.
        passTime(10);
        return main.getSupportFragmentManager().findFragmentByTag("new_message").getView();
    }
}
