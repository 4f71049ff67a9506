/*
 * Tests the rows of SettingActivity for an account registered with the gateway replacement. The
 * rows covered are the notification switch, language, password change, deleting all chats and
 * logging out. settings(name) registers and stores an account, then builds the activity, so the
 * field me is set before incoming or any test step reads it. Confirmation dialogs are accepted
 * with confirm, which clicks the positive button of the latest AlertDialog and then idles the main
 * looper. push wraps a Message in a RemoteMessage of type "0" so the messaging service can be
 * called directly.
 */
package mtc.ps.openheart;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import mtc.ps.openheart.FCM.MyFirebaseMessagingService;
import mtc.ps.openheart.activites.LoginActivity;
import mtc.ps.openheart.activites.SettingActivity;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-19: the rows of SettingActivity, logged in with an account of the gateway replacement. */
public class SettingJobsTest extends AppTestBase {

    /**
     * Account returned by register for the current test. incoming reads its id and name.
     */
    private JSONObject me;

    private SettingActivity settings(String name) throws Exception {
        me = register(name, "01/02/1990");
        storeAccount(me);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the button before the test asserts on its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A message from another user to this one, as the gateway pushes it. */
    private Message incoming(int thread, int other) throws Exception {
        // The message id is thread * 10, so thread 701 gives id 7010. It is sent from other to
        // this account with both flags at 0.
        return new Message(thread, thread * 10, other, me.getInt("id"), "hello", 0, 0, "2024-01-01 10:00",
                "Other", me.getString("Ap_Name"), "", "", "", "");
    }

    @Test
    public void job15NotificationSwitchStoresTheChoiceAndPushesFollowIt() throws Exception {
        me = register("Notify", "01/02/1990");
        storeAccount(me);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        Context app = OHAPP.getInstance();
        // The status reads off here, because the splash, which switches notifications on at first
        // run, has not run in this test.
        assertEquals(app.getString(R.string.enable_notification_status_false), text(activity, R.id.txtNotificationStatus));

        activity.findViewById(R.id.notificationOnOff).performClick();
        assertTrue(OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("setting_notification"));
        assertEquals(app.getString(R.string.enable_notification_status_true), text(activity, R.id.txtNotificationStatus));
        controller.pause();   // the app is closed
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created through its Robolectric lifecycle, then fed the push directly
        // rather than through Firebase.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(push(incoming(701, 9001)));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The posted content text is the new_message string.
        assertEquals(app.getString(R.string.new_message), shadowOf(posted.get(0)).getContentText());

        controller.resume();
        activity.findViewById(R.id.notificationOnOff).performClick();
        assertFalse(OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("setting_notification"));
        assertEquals(app.getString(R.string.enable_notification_status_false), text(activity, R.id.txtNotificationStatus));
        controller.pause();
        service.onMessageReceived(push(incoming(702, 9001)));
        // With the switch off the count stays at one, so the second push posted nothing.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(2, OHAPP.getInstance().getDb().getAllChatThread().size());  // stored all the same
    }

    /**
     * Builds the message JSON under the DatabaseHandler column keys, with empty avatars and
     * labels, and puts it as a string under "message" with type "0".
     */
    private static RemoteMessage push(Message m) throws Exception {
        JSONObject json = new JSONObject()
                .put(DatabaseHandler.MESSAGE_THREAD_ID, m.getThreadID()).put(DatabaseHandler.MESSAGE_ID, m.getId())
                .put(DatabaseHandler.MESSAGE_FROM_USER_ID, m.getF_UserId()).put(DatabaseHandler.MESSAGE_TO_USER_ID, m.getT_UserId())
                .put(DatabaseHandler.MESSAGE_MESSAGE, m.getMessage()).put(DatabaseHandler.MESSAGE_RECORD_DATE, m.getRecordDate())
                .put(DatabaseHandler.MESSAGE_FROM_USER_NAME, m.getF_UserName()).put(DatabaseHandler.MESSAGE_TO_USER_NAME, m.getT_UserName())
                .put(DatabaseHandler.MESSAGE_FROM_USER_AVATAR, "").put(DatabaseHandler.MESSAGE_TO_USER_AVATAR, "")
                .put(DatabaseHandler.MESSAGE_DELIVERED_LABLE, "").put(DatabaseHandler.MESSAGE_READ_LABLE, "");
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("type", "0");
        data.put("message", json.toString());
        return new RemoteMessage(data);
    }

    @Test
    public void job16SwitchingToArabicReopensTheScreenInArabic() throws Exception {
        SettingActivity activity = settings("Lang");
        assertEquals("English", text(activity, R.id.txtLanguageStatus));
        activity.findViewById(R.id.relativeChangeLanguage).performClick();
        confirm();
        // Switching to Arabic stores language 0, and switching back below stores 1.
        assertEquals(0, OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language"));
        // The screen finishes and starts itself again with a new intent. Building from that intent
        // shows whether the new language took effect.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity arabic = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        // Both the language status and the toolbar title must now be in Arabic.
        assertEquals("العربية", text(arabic, R.id.txtLanguageStatus));
        assertEquals("الإعدادات", text(arabic, R.id.txtToolBarTitle));

        arabic.findViewById(R.id.relativeChangeLanguage).performClick();
        confirm();
        assertEquals(1, OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language"));
        // The English screen is built from the intent the Arabic screen started after the second
        // confirm.
        SettingActivity english = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(arabic).getNextStartedActivity()).setup().get();
        assertEquals("Settings", text(english, R.id.txtToolBarTitle));
    }

    @Test
    public void job17PasswordDialogRulesThenChangeOnTheGateway() throws Exception {
        SettingActivity activity = settings("Pass");
        activity.findViewById(R.id.relativeEditPassword).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each case gives the old password, new password, repeat and expected toast. The cases
        // cover an empty old field, a five-letter new password, a repeat that does not match, and
        // a wrong old password. The first two expected texts are literal Arabic strings, and the
        // others come from resources.
        String[][] cases = {
                {"", "newpass1", "newpass1", "أدخل كلمة المرور القديمة والجديدة"},
                {"secret1", "short", "short", "كلمة المرور يجب ان تكون اكثر من 6 أحرف"},
                {"secret1", "newpass1", "newpass2", activity.getString(R.string.didnt_match)},
                {"wrong12", "newpass1", "newpass1", activity.getString(R.string.error_old_password)},
        };
        for (String[] c : cases) {
            fill(dialog, c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected attempts changed the stored password.
        assertEquals("secret1", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));

        fill(dialog, "secret1", "newpass1", "newpass1");
        // The change completes later, so the test waits for the done toast before checking
        // storage.
        waitFor(() -> activity.getString(R.string.change_password_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newpass1", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
        assertFalse(dialog.isShowing());
        String email = me.getString("Ap_Email");
        // The gateway now accepts the new password (ErrorId 0) and answers 404 for the old one.
        assertEquals(0, gateway("UserLoginAndroid", "Username", email, "Password", "newpass1").getInt("ErrorId"));
        assertEquals(404, gateway("UserLoginAndroid", "Username", email, "Password", "secret1").getInt("ErrorId"));
    }

    /**
     * Fills all three fields and clicks change. The same dialog is reused for every case, since
     * the checks above show it stays open after a rejected attempt.
     */
    private static void fill(AlertDialog dialog, String old, String password, String repeat) {
        ((TextView) dialog.findViewById(R.id.eTextOldPassword)).setText(old);
        ((TextView) dialog.findViewById(R.id.eTextNewPassword)).setText(password);
        ((TextView) dialog.findViewById(R.id.eTextRepeatNewPassword)).setText(repeat);
        dialog.findViewById(R.id.btnChange).performClick();
    }

    @Test
    public void job18DeleteAllChatsAfterTheDialog() throws Exception {
        SettingActivity activity = settings("Clear");
        DatabaseHandler db = OHAPP.getInstance().getDb();
        // Two threads from two different senders.
        db.addNewMessage(incoming(801, 9002));
        db.addNewMessage(incoming(802, 9003));
        activity.findViewById(R.id.relativeDeleteAllChats).performClick();
        // Both threads are still there after the click, so nothing is deleted before confirming.
        assertEquals(2, db.getAllChatThread().size());
        confirm();
        assertEquals(Collections.emptyList(), db.getAllChatThread());
        assertEquals(activity.getString(R.string.done_delete_chats), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job19LogOutClearsEverythingAndOpensLogin() throws Exception {
        SettingActivity activity = settings("Out");
        DatabaseHandler db = OHAPP.getInstance().getDb();
        db.addNewMessage(incoming(901, 9004));
        db.blockUser(true, 9005);
        // A LoginManager profile is signed in, so the log-out must also clear it.
        LoginManager.getInstance().signIn(new JSONObject().put("id", "fb1"));
        activity.findViewById(R.id.relativeLogOut).performClick();
        confirm();
        // After confirming, the log-out must clear the messages, the block list and the sender's
        // stored image. It must also clear the login flag and email, and the profile, then finish
        // and open LoginActivity.
        assertTrue(db.getAllMessages(901).isEmpty());
        assertFalse(db.isBlocked(9005));
        assertNull(db.getImageForUser(9004));
        assertFalse(OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin"));
        assertEquals("", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
        assertNull(LoginManager.getInstance().getProfile());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
