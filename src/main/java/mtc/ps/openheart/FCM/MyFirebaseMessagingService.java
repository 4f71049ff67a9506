/*
 * Processes incoming Firebase data messages for a chat feature, where the numeric "type" field
 * chooses among four actions: store a new message, mark a message delivered, mark a message read,
 * or post a general reminder notification. A new message addressed to the logged-in user is saved
 * through DatabaseHandler. It may raise a local notification when the app is not open and
 * notifications are enabled, and is then reported back to the server as delivered through a Volley
 * POST. Login state, the user id, credentials and the app-open flag are all read from OHAPP's
 * shared preferences.
 */
package mtc.ps.openheart.FCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import mtc.ps.openheart.R;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.Config;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";
    /**
     * Built with the service as its context when the instance is created. Its column-name
     * constants also serve as the JSON keys for every parsed payload.
     */
    final DatabaseHandler db = new DatabaseHandler(this);
    /**
     * Runs once for each incoming message. The data map drives all behaviour, and the notification
     * part is only logged.
     */
    @Override

    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getData());

        // A message that carries no data entries skips every branch, so no "type" lookup is
        // attempted for it.
        if (remoteMessage.getData().size() > 0) {
            // Integer.parseInt throws NumberFormatException if "type" is absent or not numeric,
            // and this method does not catch it.
            int type = Integer.parseInt(remoteMessage.getData().get("type"));

            String msg = remoteMessage.getData().get("message");
            JSONObject messageJson = null;
            // Type 0 is a new incoming message. Its delivered and read flags are set to 0 rather
            // than taken from the JSON.
            if(type == 0) {
                if (OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin")) {
                    try {

                        messageJson = new JSONObject(msg);
                        if (OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin")) {
                            // Argument order must match the Message constructor: thread id,
                            // message id, sender, recipient, text, delivered, read, date, then
                            // names, avatars and labels.
                            Message message = new Message(messageJson.getInt(db.MESSAGE_THREAD_ID), messageJson.getInt(db.MESSAGE_ID), messageJson.getInt(db.MESSAGE_FROM_USER_ID), messageJson.getInt(db.MESSAGE_TO_USER_ID), messageJson.getString(db.MESSAGE_MESSAGE), 0, 0, messageJson.getString(db.MESSAGE_RECORD_DATE), messageJson.getString(db.MESSAGE_FROM_USER_NAME), messageJson.getString(db.MESSAGE_TO_USER_NAME), messageJson.getString(db.MESSAGE_FROM_USER_AVATAR), messageJson.getString(db.MESSAGE_TO_USER_AVATAR), messageJson.getString(db.MESSAGE_DELIVERED_LABLE), messageJson.getString(db.MESSAGE_READ_LABLE));
                            // The message is kept only when its recipient equals the stored "id".
                            // For example, recipient 42 with stored "id" "42" is saved, while
                            // recipient 7 is dropped.
                            if (message.getT_UserId() == Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id"))) {

                                db.addNewMessage(message);

                                // A notification needs both "is_app_opend" false in the main
                                // preferences and "setting_notification" true in the settings
                                // preferences.
                                if (!OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend")) {
                                    if(OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("setting_notification"))
                                        showNotifiation();
                                }
                                // 1 = delivered
                                setMessageStatus(message.getF_UserId(), message.getId(), 1);
                            }

                            // Runs after every parsed type-0 message, whether or not it was
                            // addressed to this user.
                            db.close();
                        }
                    } catch (JSONException e) {
                        // A malformed payload or a missing key ends this branch, so nothing is
                        // stored and no delivered status is sent.
                        e.printStackTrace();
                    }
                }
            }
            else if(type == 1)
            {
                // Type 1 is a delivery receipt. The full Message is parsed, but only its id is
                // used, passed as a string.
                if (OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin")){
                    try {

                        messageJson = new JSONObject(msg);
                        Message message = new Message(messageJson.getInt(db.MESSAGE_THREAD_ID),
                                messageJson.getInt(db.MESSAGE_ID),
                                messageJson.getInt(db.MESSAGE_FROM_USER_ID),
                                messageJson.getInt(db.MESSAGE_TO_USER_ID),
                                messageJson.getString(db.MESSAGE_MESSAGE),
                                messageJson.getInt(db.MESSAGE_IS_DELEVERD),
                                messageJson.getInt(db.MESSAGE_IS_READED), messageJson.getString(db.MESSAGE_RECORD_DATE),
                                messageJson.getString(db.MESSAGE_FROM_USER_NAME), messageJson.getString(db.MESSAGE_TO_USER_NAME), messageJson.getString(db.MESSAGE_FROM_USER_AVATAR), messageJson.getString(db.MESSAGE_TO_USER_AVATAR), messageJson.getString(db.MESSAGE_DELIVERED_LABLE), messageJson.getString(db.MESSAGE_READ_LABLE));

                        db.markAsDelevried(message.getId()+"");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(type == 2)
            {
                // Type 2 is a read receipt. The message id is passed as a string along with true.
                if (OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin")){
                    try {

                        messageJson = new JSONObject(msg);
                        Message message = new Message(messageJson.getInt(db.MESSAGE_THREAD_ID),
                                messageJson.getInt(db.MESSAGE_ID),
                                messageJson.getInt(db.MESSAGE_FROM_USER_ID),
                                messageJson.getInt(db.MESSAGE_TO_USER_ID),
                                messageJson.getString(db.MESSAGE_MESSAGE),
                                messageJson.getInt(db.MESSAGE_IS_DELEVERD),
                                messageJson.getInt(db.MESSAGE_IS_READED), messageJson.getString(db.MESSAGE_RECORD_DATE),
                                messageJson.getString(db.MESSAGE_FROM_USER_NAME), messageJson.getString(db.MESSAGE_TO_USER_NAME),
                                messageJson.getString(db.MESSAGE_FROM_USER_AVATAR), messageJson.getString(db.MESSAGE_TO_USER_AVATAR), messageJson.getString(db.MESSAGE_DELIVERED_LABLE), messageJson.getString(db.MESSAGE_READ_LABLE));
                        db.markAsReaded(message.getId()+"",true);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // Any other type posts the reminder. Unlike type 0, it checks neither login state
                // nor the notification setting.
                if (!OHAPP.getInstance().getSharedPreferences().readBoolean("is_app_opend")) {
                    sendGeneralNotification();
                }
            }

            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            Log.e(TAG,"Type : "+type);
            Log.e(TAG,"Message : "+msg);

        }
        // A notification payload is only logged here, and nothing is displayed from it.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification SERVER DATA: " + remoteMessage.getData());
        }

    }

    /**
     * Posts a reminder using the app name and the miss_you text. Tapping it opens MainActivity
     * with "isFromNotification" set to true.
     */
    private void sendGeneralNotification(){
        int color = getResources().getColor(R.color.colorPrimary);

        Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task and
        // delivers the intent to it instead of stacking a new copy.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra("isFromNotification",true);

        // Both notification methods use request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent whose extras are replaced by the latest.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Random random = new Random();
        // A random id makes each notify call add a separate notification instead of replacing the
        // previous one.
        int notificationID = random.nextInt();

        // The vibrate pattern alternates wait and buzz durations: wait 500 ms, buzz 500, pause
        // 500, buzz 500, then a trailing 500.
        Notification n  = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.miss_you))
                .setSmallIcon(R.drawable.logo_notification)
                .setAutoCancel(false)
                .setOngoing(false)
                .setContentIntent(contentIntent)
                .setLights(Color.GREEN,1,1)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setVibrate(new long[] { 500, 500, 500,500,500 })
                .setColor(color)
                .build();



        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(notificationID, n);
    }
    /**
     * Wakes the screen briefly, then posts a new_message notification built the same way as the
     * reminder.
     */
    void showNotifiation()
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // The timed acquire lets the lock expire by itself after 500 ms, so no release call is
        // needed.
        wl.acquire(500);
        int color = getResources().getColor(R.color.colorPrimary);

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra("isFromNotification",true);

        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Random random = new Random();
        int notificationID = random.nextInt();

        Notification n  = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.new_message))
                .setSmallIcon(R.drawable.logo_notification)
                .setAutoCancel(false)
                .setOngoing(false)
                .setContentIntent(contentIntent)
                .setLights(Color.GREEN,1,1)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setVibrate(new long[] { 500, 1000})
                .setColor(color)
                .build();



        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(notificationID, n);
    }
    /**
     * Reports a message status to the server. The call site passes Status_Type 1 for delivered.
     */
    void setMessageStatus(final int Am_F_User_ID, final  int Message_ID, final int Status_Type) {

        // The listeners run later on Volley's callback, after this method has already returned.
        StringRequest statusRequest = new StringRequest(Request.Method.POST, Config.UPDATE_MESSAGE_STATUS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("status"+Status_Type+"message response", response);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // ErrorId 0 and 404 are both treated as acceptable. Any other value
                            // logs the server_error string.
                            switch (jsonObject.getInt("ErrorId")) {
                                case 0:
                                case 404:
                                    break;
                                default:
                                    Log.e("status message error", getResources().getString(R.string.server_error));
                                    break;
                            }
                        }
                        catch (JSONException e)
                        {
                            // A reply that is not valid JSON, or has no ErrorId, is only printed.
                            e.printStackTrace();
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is only logged, and this method does not retry.
                Log.e("status message error", getResources().getString(R.string.server_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The stored email and password travel as form fields together with the sender id,
                // message id and status type.
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("Am_F_User_ID",Am_F_User_ID+"");
                params.put("Message_ID",Message_ID+"");
                params.put("Status_Type",Status_Type+"");

                return params;
            }
        };
        // The request is added to the app's shared queue, which sends it asynchronously.
        OHAPP.getInstance().addToRequestQueue(statusRequest);

    }


}
