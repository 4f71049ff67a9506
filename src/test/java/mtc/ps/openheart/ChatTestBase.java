package mtc.ps.openheart;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtc.ps.openheart.FCM.MyFirebaseMessagingService;
import mtc.ps.openheart.activites.ChatActivity;
import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A logged-in user, other accounts acting through the gateway, pushes, and the chat screen. */
public abstract class ChatTestBase extends AppTestBase {
    protected JSONObject me;
    /** The gateway requests the app has finished: "Method?body". */
    private final List<String> appRequests = new ArrayList<>();

    /** Logs the app in as a new account and records the gateway requests it makes. */
    protected JSONObject logIn(String name) throws Exception {
        me = other(name);
        storeAccount(me);
        OHAPP.getInstance().getRequestQueue().addRequestFinishedListener(
                (Request<Object> r) -> {
                    try {
                        String method = r.getUrl().substring(r.getUrl().lastIndexOf('/') + 1);
                        synchronized (appRequests) {
                            appRequests.add(method + "?" + new String(r.getBody(), "UTF-8"));
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
        return me;
    }

    /** Whether the app has sent the gateway this method with all these "key=value" parameters. */
    protected boolean appSent(String method, String... params) {
        synchronized (appRequests) {
            for (String request : appRequests) {
                List<String> got = Arrays.asList(request.substring(request.indexOf('?') + 1).split("&"));
                if (request.startsWith(method + "?") && got.containsAll(Arrays.asList(params))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A new account, the only one of its age here, so an age range finds it. */
    protected static JSONObject other(String name) throws Exception {
        int age = Integer.getInteger("chattest.age", 61);
        System.setProperty("chattest.age", String.valueOf(age + 1));
        return aged(name, age);
    }

    /** A new account that is this many years old. */
    protected static JSONObject aged(String name, int age) throws Exception {
        return register(name, LocalDate.now().minusYears(age).minusDays(3)
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    }

    /** A gateway call made by this account; answers the whole envelope. */
    protected static JSONObject as(JSONObject account, String method, String... keysAndValues) throws Exception {
        String[] all = Arrays.copyOf(keysAndValues, keysAndValues.length + 4);
        all[keysAndValues.length] = "Ap_Email";
        all[keysAndValues.length + 1] = account.getString("Ap_Email");
        all[keysAndValues.length + 2] = "Ap_Password";
        all[keysAndValues.length + 3] = "secret1";
        return gateway(method, all);
    }

    protected static JSONObject data(JSONObject answer) throws Exception {
        return answer.getJSONArray("Data").getJSONObject(0);
    }

    /** from starts a chat that finds to (by its age); the first message as the gateway gives it. */
    protected static JSONObject startChat(JSONObject from, JSONObject to, String text) throws Exception {
        String age = to.getString("Ap_Dob_Age");
        for (int i = 0; i < 50; i++) {
            JSONObject m = data(as(from, "Start_App_Message", "Am_Thread_ID", "0", "Am_F_User_ID", from.getString("id"),
                    "Am_Messgae", text, "Am_From_Age", age, "Am_To_Age", age));
            if (m.getString("Am_T_User_ID").equals(to.getString("id"))) {
                return m;
            }
        }
        throw new AssertionError("the age range never found " + to);
    }

    protected static JSONObject send(JSONObject from, JSONObject to, int thread, String text) throws Exception {
        return data(as(from, "Send_App_Message", "Am_Thread_ID", String.valueOf(thread),
                "Am_F_User_ID", from.getString("id"), "Am_T_User_ID", to.getString("id"), "Am_Messgae", text));
    }

    /** Delivers a push to the app as Firebase would. */
    protected static void push(int type, JSONObject message) {
        Map<String, String> data = new HashMap<>();
        data.put("type", String.valueOf(type));
        data.put("message", message.toString());
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** other starts a chat with the logged-in user and it arrives as a push; the thread id. */
    protected int incoming(JSONObject other, String text) throws Exception {
        JSONObject first = startChat(other, me, text);
        push(0, first);
        return first.getInt("Am_Thread_ID");
    }

    protected static DatabaseHandler db() {
        return OHAPP.getInstance().getDb();
    }

    protected static ChatThread thread(int id) {
        for (ChatThread t : db().getAllChatThread()) {
            if (t.getThreadId() == id) {
                return t;
            }
        }
        return null;
    }

    /** A message as the app stores it: other fields as the gateway fills them. */
    protected static Message message(int thread, int id, int from, int to, String text, int delivered, int read) {
        return new Message(thread, id, from, to, text, delivered, read, "2026-01-02 10:0" + (id % 10),
                "Name" + from, "Name" + to, "", "", "", "");
    }

    protected static int myId() throws Exception {
        return Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id"));
    }

    /** ChatActivity opened on a stored thread, as MainActivity opens it on a row tap. */
    protected static ChatActivity openChat(int threadId) {
        Intent intent = new Intent(OHAPP.getInstance(), ChatActivity.class).putExtra("object", thread(threadId));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** The row the list shows at this position. */
    protected static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            fail("no row " + position);
        }
        return holder.itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks a ChatActivity menu item and confirms its dialog. */
    protected static void chooseAndConfirm(ChatActivity chat, int itemId) {
        Toolbar toolbar = chat.findViewById(R.id.toolbar);
        chat.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
