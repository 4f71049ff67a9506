/*
 * Shows one chat thread's messages from the local database, sends new messages to a web service,
 * and reacts to broadcast chat events while it is open. The ChatThread passed in the launching
 * intent under "object" drives everything: its thread id selects rows from DatabaseHandler, and
 * its sender and receiver ids fill the send and block requests. A receiver registered in onCreate
 * and unregistered in onDestroy handles new-message, delivered and read events; a new message for
 * this thread reloads the list through checkChatThreads, and one for another thread raises a
 * system notification. The lifecycle callbacks keep the "is_app_opend" preference true while the
 * screen is resumed and false once it is paused, stopped or destroyed.
 */
package mtc.ps.openheart.activites;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import mtc.ps.openheart.R;
import mtc.ps.openheart.adapters.RecyclerAdapterMessages;
import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.Config;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.TASK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single conversation; the fields hold view references and state that the lifecycle
 * callbacks, listeners, timers and the broadcast receiver all share.
 */
public class ChatActivity extends AppCompatActivity {

    FloatingActionButton fabSendNewMessage;
    EditText eTxtMessage;
    RecyclerView rvMessages;
    TextView txtToolBarTitle;
    /**
     * App-wide database handle from OHAPP; every read and write of messages, thread deletion and
     * block state goes through it.
     */
    DatabaseHandler db;
    /**
     * Thread being shown, read from the intent in onCreate; its thread id, sender id, receiver id
     * and username are read by nearly every other method, so it must be non-null before any of
     * them runs.
     */
    ChatThread anChatThread;
    /**
     * Messages backing the adapter, replaced wholesale by checkChatThreads; a null last element
     * marks the typing placeholder added by addTypingChatThreads, and the receiver tests for that
     * null.
     */
    ArrayList<Message> chatMessages;
    RecyclerAdapterMessages adapterMessages;
    AdView adView;
    /**
     * Given focus in onCreate just before the keyboard is hidden, so the screen opens with focus
     * on this view.
     */
    View focus_thief;
    /**
     * Created only when the intent's "type" extra is not 1, so it stays null otherwise;
     * showInterstitial is reached only from this ad's own load listener.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Two-second timer that sets the open flag; it is cancelled in onPause, onStop and onDestroy
     * so a pending finish cannot set the flag back to true after those callbacks set it false.
     */
    CountDownTimer openTimer;


    /**
     * Builds the screen in a fixed order: locale and status bar first, then the layout, views,
     * optional interstitial, the thread and its messages, then listeners, the receiver and the
     * banner ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check & change app locale
        TASK.getInstance(this).checkLocale();
        TASK.getInstance(this);
        TASK.setStatusBarColorDark(this);
        setContentView(R.layout.activity_chat);
        // toolbar initialize and settings
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is looked up by id and may be absent from the layout, so the icon is set
        // only when it exists.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        }
        setSupportActionBar(toolbar);
        db = OHAPP.getInstance().getDb();
        // initial layout views
        focus_thief = findViewById(R.id.focus_thief);
        txtToolBarTitle = findViewById(R.id.txtToolBarTitle);
        eTxtMessage = findViewById(R.id.eTxtMessage);
        fabSendNewMessage = findViewById(R.id.fabSendNewMessage);
        rvMessages = findViewById(R.id.rvMessages);
        // A missing "type" extra yields -1, which also passes this test, so the interstitial loads
        // unless the caller explicitly passes 1.
        if (getIntent().getIntExtra("type", -1) != 1) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.wagdyinterstantial));
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            // The listener shows the ad as soon as it finishes loading rather than waiting for a
            // later user action.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    showInterstitial();
                }
            });
        }


        // getting bundles and data
        anChatThread = (ChatThread) getIntent().getSerializableExtra("object");// get chat thread object and set it
        chatMessages = new ArrayList<>();
        // The input starts empty, so the send button starts hidden; the TextWatcher below shows it
        // once text is typed.
        fabSendNewMessage.setVisibility(View.INVISIBLE);
        fabSendNewMessage.hide();
        // A missing "object" extra leaves anChatThread null and this line throws, so every caller
        // must supply the thread.
        txtToolBarTitle.setText(anChatThread.getUsername());
        // Replaces the empty list made above with the stored messages for this thread id.
        chatMessages = db.getAllMessages(anChatThread.getThreadId());
        Log.e("sender id", anChatThread.getSenderId() + "");
        Log.e("receiver id", anChatThread.getReciverId() + "");
        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        adapterMessages = new RecyclerAdapterMessages(this, chatMessages);
        rvMessages.setAdapter(adapterMessages);
        // Scrolls to the newest message: with 12 messages the target is position 11.
        rvMessages.scrollToPosition(adapterMessages.getItemCount() - 1);
        adapterMessages.notifyDataSetChanged();
        focus_thief.requestFocus();
        ChatActivity.hideSoftKeyboard(ChatActivity.this);
        // Finishes after 2000 ms with ticks ignored; if the activity is still open it sets
        // "is_app_opend" to true, writing only when the stored value is false.
        openTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend"))
                    OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", true);
            }
        };
        openTimer.start();
        final View activityRootView = findViewById(R.id.activity_chat);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Root view height minus the activity layout height; with a 1920 px root
                        // and a 1100 px layout the difference is 820, above the 100 px threshold,
                        // so the list jumps to the newest message when the keyboard opens.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            rvMessages.scrollToPosition(adapterMessages.getItemCount() - 1);
                        }
                    }
                });
        // Together the three callbacks leave the send button visible exactly when the field holds
        // at least one character after an edit, including edits made in code such as the clear in
        // sendMessage.
        eTxtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                fabSendNewMessage.hide();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0)
                    fabSendNewMessage.show();
                else
                    fabSendNewMessage.hide();
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() > 0)
                    fabSendNewMessage.show();
                else
                    fabSendNewMessage.hide();
            }
        });
        // receiver to handle a message nodification and show its contains
        IntentFilter fp = new IntentFilter();
        // Only this custom action is received; the 999 priority orders this receiver ahead of
        // lower-priority ones when the broadcast is sent ordered.
        fp.addAction("mtc.ps.openheart.CHAT_MESSAGE");
        fp.setPriority(999);
        // Matched by unregisterReceiver in onDestroy; without that the activity would stay
        // registered after it is gone.
        registerReceiver(mHandleMessageReceiver, fp);
        // this listener to send a new message to anther user via wep service
        fabSendNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is built from the untrimmed text before any check, so leading and
                // trailing spaces are sent as typed.
                final Message anMessage = new Message(anChatThread.getThreadId(), anChatThread.getSenderId(), anChatThread.getReciverId(), eTxtMessage.getText().toString());
                if (TASK.getInstance(ChatActivity.this).CheckNetworkConnection()) {
                    // Whitespace-only input counts as empty here: "   " trims to "" and only shows
                    // the toast, with no request made.
                    if (eTxtMessage.getText().toString().trim().equals(""))
                        Toast.makeText(ChatActivity.this, getResources().getString(R.string.entere_message_to_send), Toast.LENGTH_SHORT).show();
                    else {
                        // this function to send message to the web service
                        sendMessage(anMessage);
                    }
                } else {
                    // Re-enables the button so the user can try again once the network returns.
                    fabSendNewMessage.setEnabled(true);
                    Toast.makeText(ChatActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Banner ad requset to fetch a banner ad from the AdMob server during launch.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
        // Banner visibility follows the ad state: hidden on a load failure, shown when it loads or
        // is opened.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The isLoaded check guards show(); this is called from onAdLoaded, after loading has
     * finished.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Back returns to MainActivity by starting it and finishing this activity, with the slide
     * animation pair chosen by whether the app locale is Arabic.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        if (TASK.isArabicLocale())
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        else
            overridePendingTransition(R.anim.slide_out_2, R.anim.slide_in_2);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    /**
     * Returns true for the delete and block items, which consume the selection; home and unknown
     * items return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean back = true;
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // add MainActivity to a BackStack
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                if (TASK.isArabicLocale())
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                else
                    overridePendingTransition(R.anim.slide_out_2, R.anim.slide_in_2);
                finish();
                // Called after finish(); its result becomes the return value for the home item.
                back = super.onOptionsItemSelected(item);
                break;
            case R.id.action_delete_thread:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setPositiveButton(getResources().getString(R.string.dialogOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The thread is deleted immediately when OK is pressed; the 200 ms timer
                        // only delays the switch to MainActivity.
                        db.deleteChatThread(anChatThread.getThreadId());
                        // The 200 ms duration is shorter than the 1000 ms interval, so no tick
                        // work happens and onFinish runs once after about 200 ms.
                        CountDownTimer timer = new CountDownTimer(200, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                Intent i = new Intent(ChatActivity.this, MainActivity.class);
                                startActivity(i);
                                if (TASK.isArabicLocale())
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                else
                                    overridePendingTransition(R.anim.slide_out_2, R.anim.slide_in_2);
                                finish();
                            }
                        };
                        timer.start();

                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel followed by dismiss closes the dialog without deleting anything.
                        dialog.cancel();
                        dialog.dismiss();

                    }
                });
                builder.setTitle(getResources().getString(R.string.dialogTitle));
                builder.setMessage(getResources().getString(R.string.dialogMessage));
                builder.setCancelable(true);
                builder.setIcon(R.drawable.logo);
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.action_block_user:
                AlertDialog.Builder blockBuilder = new AlertDialog.Builder(this);

                blockBuilder.setPositiveButton(getResources().getString(R.string.action_block), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Blocks the thread's receiver id, which the send request treats as the
                        // other user's id.
                        blockUser(anChatThread.getReciverId());
                    }
                });

                blockBuilder.setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();

                    }
                });
                blockBuilder.setTitle(getResources().getString(R.string.action_block) + "!");
                blockBuilder.setMessage(getResources().getString(R.string.action_sure_block) + " " + anChatThread.getUsername());
                blockBuilder.setCancelable(true);
                blockBuilder.setIcon(R.drawable.logo);
                AlertDialog blockDialog = blockBuilder.create();
                blockDialog.show();
                break;
            default:
                back = super.onOptionsItemSelected(item);
                break;
        }
        return back;
    }

    // method to hide keyboard
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the open timer before clearing the flag, so a pending finish cannot set it back to
     * true; the log shows the value held before the write.
     */
    @Override
    protected void onStop() {
        super.onStop();
        openTimer.cancel();
        Log.e("openApp", "chat onStop " + OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend"));
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", false);
    }

    /**
     * Marks the app as open and reloads the thread from the database, so messages stored while the
     * screen was in the background appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("openApp", "chat onResume " + OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend"));
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", true);
        checkChatThreads();
    }

    /**
     * Same ordering as onStop: cancel the timer, then write false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        openTimer.cancel();
        Log.e("openApp", "chat onPause " + OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend"));
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", false);
    }

    /**
     * Unregisters the receiver registered in onCreate so it stops receiving broadcasts once the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        openTimer.cancel();
        Log.e("openApp", "chat onDestroy " + OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend"));
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", false);
        if (mHandleMessageReceiver != null)
            unregisterReceiver(mHandleMessageReceiver);
    }

    // this method to update chat thread with the new message fetch
    void checkChatThreads() {
        chatMessages = db.getAllMessages(anChatThread.getThreadId());
        adapterMessages.update(chatMessages);
        rvMessages.scrollToPosition(adapterMessages.getItemCount() - 1);
    }

    // using to add type object to show a typing envolp animation.
    void addTypingChatThreads() {
        chatMessages.add(null);
        adapterMessages.typing(true);
        Random r = new Random();
        int randomNum = r.nextInt(3000) + 1000;
        Log.e("num", randomNum + "");
        rvMessages.scrollToPosition(adapterMessages.getItemCount() - 1);
        CountDownTimer timer = new CountDownTimer(1700, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Removes the null entry appended at the start of this method.
                chatMessages.remove(chatMessages.size() - 1);
                adapterMessages.typing(false);
                checkChatThreads();
            }
        };
        timer.start();
    }

    // this receiver to handle new message notification and show it
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Event codes carried in the intent: 0 for a new message, 1 for delivered, 2
                    // for read; any other value, including a missing extra (-1), is ignored.
                    int type = intent.getIntExtra("type", -1);
                    if (type == 0) {// receve a new message
                        final Message anMessage = (Message) intent.getSerializableExtra("message");
                        // The current user's id is stored as a string preference and parsed on
                        // every new-message event; a non-numeric value throws
                        // NumberFormatException here.
                        int cur = Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id"));
                        // Only messages belonging to the open thread refresh this screen; others
                        // take the notification branch below.
                        if (anMessage.getThreadID() == anChatThread.getThreadId()) {
                            // the typing placeholder is shown, wait before refreshing
                            if (!chatMessages.isEmpty() && chatMessages.get(chatMessages.size() - 1) == null) {
                                CountDownTimer timer = new CountDownTimer(1700, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Outcome of the branch chain: a message sent by the
                                        // current user refreshes silently, one addressed to the
                                        // current user refreshes and plays the pop sound, and one
                                        // where the current user is neither sender nor recipient
                                        // falls to the third test and refreshes silently.
                                        if (anMessage.getF_UserId() == cur) {
                                            checkChatThreads();
                                        } else if (anMessage.getT_UserId() == cur) {
                                            checkChatThreads();
                                            // use mediaPlayer to notify user with the new message
                                            MediaPlayer mediaPlayer = MediaPlayer.create(ChatActivity.this, R.raw.pop);
                                            mediaPlayer.start();
                                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    mp.release();
                                                }
                                            });
                                        } else if (anMessage.getF_UserId() != cur) {
                                            checkChatThreads();
                                        } else if (anMessage.getT_UserId() != cur) {
                                            checkChatThreads();
                                            // use mediaPlayer to notify user with the new message
                                            MediaPlayer mediaPlayer = MediaPlayer.create(ChatActivity.this, R.raw.pop);
                                            mediaPlayer.start();
                                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    mp.release();
                                                }
                                            });
                                        }
                                    }
                                };
                                timer.start();
                            } else {
                                // Same handling as the delayed branch above, run at once because
                                // no placeholder is showing.
                                if (anMessage.getF_UserId() == cur) {
                                    checkChatThreads();
                                } else if (anMessage.getT_UserId() == cur) {
                                    checkChatThreads();
                                    // use mediaPlayer to notify user with the new message
                                    MediaPlayer mediaPlayer = MediaPlayer.create(ChatActivity.this, R.raw.pop);
                                    mediaPlayer.start();
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                } else if (anMessage.getF_UserId() != cur) {
                                    checkChatThreads();
                                } else if (anMessage.getT_UserId() != cur) {
                                    checkChatThreads();
                                    // use mediaPlayer to notify user with the new message
                                    MediaPlayer mediaPlayer = MediaPlayer.create(ChatActivity.this, R.raw.pop);
                                    mediaPlayer.start();
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                }

                            }
                        } else {
                            // A new message for another thread cannot be shown on this screen, so
                            // it becomes a system notification instead.
                            showNotifiation();
                        }
                    } else if (type == 1) {// set a message deliverd
                        final Message anMessage = (Message) intent.getSerializableExtra("message");
                        if (anMessage.getThreadID() == anChatThread.getThreadId()) {
                            // Delivered and read events only update the adapter's status for that
                            // message id, and only when the message belongs to this thread.
                            adapterMessages.setMessageDeliverd(anMessage.getId());
                        }
                    } else if (type == 2) {// set a message readed
                        final Message anMessage = (Message) intent.getSerializableExtra("message");
                        if (anMessage.getThreadID() == anChatThread.getThreadId()) {
                            adapterMessages.setMessageReaded(anMessage.getId());
                        }
                    }
                }
            };

    // this method to show new notification on this app
    void showNotifiation() {
        // Posts a notification that opens MainActivity with "isFromNotification" set to true.
        int color = getResources().getColor(R.color.colorPrimary);
        Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task and
        // clears anything above it, rather than stacking a new one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra("isFromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from here shares one
        // PendingIntent whose extras are refreshed each time.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // random id for the notification
        Random generator = new Random();
        // A random id per notification means a new one does not replace an earlier one with the
        // same id.
        int notificationID = generator.nextInt();
        // create notification
        Notification n = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.new_message))
                .setSmallIcon(R.drawable.logo_notification)
                .setAutoCancel(false).setOngoing(false)
                .setContentIntent(contentIntent)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + getPackageName() + "/" + R.raw.notification))
                .setVibrate(new long[]{100, 500})
                .setColor(color)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, n);
    }
    // send a new message to the web service
    private void sendMessage(final Message message) {
        fabSendNewMessage.setEnabled(false);
        // The input is cleared before the request is queued, which also hides the send button
        // through the TextWatcher; the text to send is already held in message.
        eTxtMessage.getText().clear();
        eTxtMessage.setText("");
        StringRequest sendMessageRequest = new StringRequest(Request.Method.POST,
                Config.SEND_MESSAGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("new message response", response);
                        try {

                            JSONObject result = new JSONObject(response);
                            // ErrorId picks the outcome: 0 stores the message, 404 only re-enables
                            // the button, 506 shows a toast and leaves for MainActivity, and any
                            // other code shows a server error; a missing ErrorId throws
                            // JSONException and ends in the catch below.
                            switch (result.getInt("ErrorId")) {
                                case 0:
                                    // ok response save the sent message
                                    JSONArray dataArray = result.getJSONArray("Data");

                                    // Only the first element of Data is read; an empty array
                                    // throws JSONException, which is reported as a server error.
                                    JSONObject data = dataArray.getJSONObject(0);

                                    // The local copy is built from the server's fields, so its id,
                                    // record date and labels come from the server rather than from
                                    // the outgoing message.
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

                                    // The button is re-enabled only after the database write
                                    // succeeds.
                                    db.addNewMessage(aMessage);
                                    fabSendNewMessage.setEnabled(true);
                                    break;
                                case 404:
                                    fabSendNewMessage.setEnabled(true);
                                    break;
                                case 506:
                                    // receiver can't get messages, go back to the main screen
                                    fabSendNewMessage.setEnabled(true);
                                    Toast.makeText(ChatActivity.this, getResources().getString(R.string.user_cant_recive_messages), Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(ChatActivity.this, MainActivity.class);
                                    startActivity(i);
                                    if (TASK.isArabicLocale())
                                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    else
                                        overridePendingTransition(R.anim.slide_out_2, R.anim.slide_in_2);
                                    finish();
                                    break;
                                default:
                                    // ok response get error server
                                    fabSendNewMessage.setEnabled(true);
                                    Toast.makeText(ChatActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            fabSendNewMessage.setEnabled(true);
                            Toast.makeText(ChatActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fabSendNewMessage.setEnabled(true);
                        Toast.makeText(ChatActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("Am_Thread_ID", message.getThreadID() + "");
                params.put("Am_F_User_ID", anChatThread.getSenderId() + "");  // my id
                params.put("Am_T_User_ID", anChatThread.getReciverId() + "");  // other id
                params.put("Am_Messgae", message.getMessage());
                return checkParams(params);
            }

            // Swapping a null value for "" keeps each key in the body; put on an existing key only
            // replaces a value, so the entry-set iteration goes on without a
            // ConcurrentModificationException.
            private Map<String, String> checkParams(Map<String, String> map) {
                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    if (pairs.getValue() == null) {
                        map.put(pairs.getKey(), "");
                    }
                }
                return map;
            }
        };

        // Queued on the app-wide Volley queue; Volley delivers the response and error callbacks on
        // the main thread, so they can update views directly.
        OHAPP.getInstance().addToRequestQueue(sendMessageRequest);

    }
    // block a selected user or un block it
    private void blockUser(final int userID) {
        StringRequest blockRequest = new StringRequest(Request.Method.POST,
                Config.BLOK_UNBLOCK_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("block response", response);
                        try {

                            JSONObject result = new JSONObject(response);
                            switch (result.getInt("ErrorId")) {
                                case 0:
                                    // ok response update the local block state
                                    JSONArray dataArray = result.getJSONArray("Data");

                                    JSONObject data = dataArray.getJSONObject(0);
                                    // Action_Type "1" means the user is now unblocked and "2"
                                    // means now blocked; each local change is applied only when
                                    // the stored state differs, so a repeated answer neither
                                    // writes again nor toasts twice.
                                    if (data.getString("Action_Type").equals("1")) {
                                        if (db.isBlocked(userID)) {
                                            db.blockUser(false, userID);
                                            Toast.makeText(ChatActivity.this, getResources().getString(R.string.un_block_done), Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (data.getString("Action_Type").equals("2")) {
                                        if (!db.isBlocked(userID)) {
                                            db.blockUser(true, userID);
                                            Toast.makeText(ChatActivity.this, getResources().getString(R.string.block_done), Toast.LENGTH_SHORT).show();
                                            // After a block the conversation is left for
                                            // MainActivity with the usual locale-based animation.
                                            Intent i = new Intent(ChatActivity.this, MainActivity.class);
                                            startActivity(i);
                                            if (TASK.isArabicLocale())
                                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            else
                                                overridePendingTransition(R.anim.slide_out_2, R.anim.slide_in_2);
                                            finish();
                                        }
                                    }

                                    break;
                                case 404:
                                    break;
                                case 506:
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only transport failures show a toast; server error codes in the 404 and
                        // 506 cases above pass silently.
                        Toast.makeText(ChatActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Body holds the stored credentials and the target user id; unlike sendMessage
                // these values are not checked for null.
                Map<String, String> params = new HashMap<>();
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("Ap_Ban_User_ID", userID + "");
                return params;
            }
        };
        OHAPP.getInstance().addToRequestQueue(blockRequest);
    }
}
