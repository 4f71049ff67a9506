/*
 * Shows the stored chat threads in a list, opens a tapped thread in ChatActivity, and starts a
 * chat with a stranger through PopupDialogFragment, whose results come back through the
 * OnNewMessageDialogFinish callbacks. Resuming, a CHAT_MESSAGE broadcast and a dismissed dialog
 * each end in checkChatThreads, which reloads every thread from the database into the adapter.
 * onResume and onPause keep the is_app_opend preference true only while this screen is in front,
 * and openTimer writes it true again two seconds after each resume.
 */
package mtc.ps.openheart.activites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import mtc.ps.openheart.R;
import mtc.ps.openheart.adapters.RecyclerAdapterChatThreads;
import mtc.ps.openheart.fragments.PopupDialogFragment;
import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.OnNewMessageDialogFinish;
import mtc.ps.openheart.settings.TASK;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnNewMessageDialogFinish {

    TextView txtToolBarTitle;
    RecyclerView rvChatThreads;
    FloatingActionButton fabNewMessage;
    DatabaseHandler db;
    /**
     * The same list object the adapter holds, so the adapter's update clears and refills this
     * field's contents as well.
     */
    ArrayList<ChatThread> chatThreads;
    RecyclerAdapterChatThreads adapterChatThreads;
    PopupDialogFragment popupDialogFragment;
    /**
     * Built once in onCreate; onResume starts it and onPause cancels it, so onFinish runs only
     * after this screen has stayed resumed for 2000 ms.
     */
    CountDownTimer openTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check & change app locale
        TASK.getInstance(this).checkLocale();
        TASK.setStatusBarColorDark(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        db = OHAPP.getInstance().getDb();
        txtToolBarTitle = findViewById(R.id.txtToolBarTitle);
        rvChatThreads = findViewById(R.id.rvChatThreads);
        fabNewMessage = findViewById(R.id.fabNewMessage);
        txtToolBarTitle.setText(getResources().getString(R.string.app_name));

        // the stored chat threads, a tap opens the thread
        chatThreads = db.getAllChatThread();
        rvChatThreads.setLayoutManager(new LinearLayoutManager(this));
        adapterChatThreads = new RecyclerAdapterChatThreads(this, chatThreads);
        adapterChatThreads.setOnItemClickListener(new RecyclerAdapterChatThreads.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, ChatThread obj) {
                openChat(obj);
            }
        });
        rvChatThreads.setAdapter(adapterChatThreads);

        // start a chat with a stranger
        fabNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDialogFragment = new PopupDialogFragment().initInterface(MainActivity.this);
                popupDialogFragment.show(getSupportFragmentManager(), "new_message");
            }
        });

        // refresh the list when a message is stored or its status changes
        IntentFilter fp = new IntentFilter();
        fp.addAction("mtc.ps.openheart.CHAT_MESSAGE");
        // Registered in onCreate and unregistered only in onDestroy, so broadcasts still reload
        // the list while this screen is paused or stopped behind another one.
        registerReceiver(mHandleMessageReceiver, fp);

        // a chat or the settings going back stops after this list resumed: open again once it has
        openTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Writes true only when the flag reads false, for example when it was cleared
                // after this screen's onResume had set it.
                if (!OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend"))
                    OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", true);
            }
        };
    }

    void checkChatThreads() {
        // Reads every stored thread again rather than patching single rows, so a new thread, a new
        // last message and changed unread counts all show after one call.
        adapterChatThreads.update(db.getAllChatThread());
    }

    void openChat(ChatThread chatThread) {
        Intent anIntent = new Intent(this, ChatActivity.class);
        // ChatThread is Serializable, so the whole thread travels in the "object" extra.
        anIntent.putExtra("object", chatThread);
        startActivity(anIntent);
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.push_out_to_bottom);
    }

    // the Start_App_Message answer: its first message opens the new thread
    @Override
    public void onDialogDismis(String message) {
        if (message != null) {
            try {
                // Only the first element of the answer's Data array is read; a missing key or an
                // answer that is not JSON throws JSONException, which is logged, and no message is
                // stored.
                JSONObject data = new JSONObject(message).getJSONArray("Data").getJSONObject(0);
                Message aMessage = new Message(data.getInt("Am_Thread_ID"),
                        data.getInt("id"),
                        data.getInt("Am_F_User_ID"),
                        data.getInt("Am_T_User_ID"),
                        data.getString("Am_Messgae")
                        , 0, 0
                        , data.getString("Am_Record_Date")
                        , data.getString("Am_F_User_Name")
                        , data.getString("Am_T_User_Name")
                        , data.getString("Am_F_User_Avatar")
                        , data.getString("Am_T_User_Avatar")
                        , data.getString("Am_Delivered_Label")
                        , data.getString("Am_Read_Label"));
                db.addNewMessage(aMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs for a null answer and after a parse failure too, so the list is reloaded however
        // the dialog closed.
        checkChatThreads();
    }

    @Override
    public void onDialogDismisWithOpend(ChatThread chatThread) {
        // popupDialogFragment is set only by the floating button's click, so it stays null until
        // the dialog has been opened once.
        if (popupDialogFragment != null) {
            popupDialogFragment.dismiss();
        }
        openChat(chatThread);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the menu show; menu_main holds the settings item handled in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.push_out_to_bottom);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Written before the timer starts, so the flag is true as soon as this screen is in front;
        // onPause cancels the timer before writing false, so a pending onFinish cannot set it back
        // to true afterwards.
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", true);
        openTimer.start();
        checkChatThreads();
    }

    @Override
    protected void onPause() {
        super.onPause();
        openTimer.cancel();
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; the receiver stays active through
        // pause and stop until this point.
        unregisterReceiver(mHandleMessageReceiver);
    }

    /**
     * A field initializer, so the receiver exists from construction and is not null when onCreate
     * registers it, even though it is declared below.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkChatThreads();
        }
    };
}
