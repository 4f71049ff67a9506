/*
 * Shows a dialog where the user types a message and picks an age range, then posts both to the
 * server, which looks for a recipient in that range. The send button calls startMessage, which
 * sends a Volley request and handles the reply one second after it arrives. On success the dialog
 * shows the found user's name and round avatar with a pulse and a sound, and the user can open the
 * chat or cancel. Every failure path goes through showInputsAgain. The two vibration timers, the
 * three switchable layouts and the chosen ages are shared fields, and the timers stay null until
 * the first send.
 */
package mtc.ps.openheart.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.skyfishjy.library.RippleBackground;

import java.util.HashMap;
import java.util.Map;

import mtc.ps.openheart.R;
import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.Config;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.OnNewMessageDialogFinish;
import mtc.ps.openheart.settings.TASK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupDialogFragment extends DialogFragment {
    Bundle anBundle;
    Animation anim;
    /**
     * Starts at "0" and changes only in the final-value listener, so if the user never moves the
     * seekbar "0" is sent for both ages.
     */
    String ageFrom = "0", ageTo = "0";
    ImageView foundedUserImage;
    LinearLayout loading_layout, founded_layout;
    ScrollView inputs_layout;
    RippleBackground rippleBackground;
    TextView foundedUserName, txtCancel;
    OnNewMessageDialogFinish onNewMessageDialogFinish;
    Button btnOpenChat;
    /**
     * fTimer vibrates during the search and sTimer after a match; startMessage creates both
     * together, so sTimer is non-null whenever fTimer is.
     */
    CountDownTimer fTimer, sTimer;
    final DatabaseHandler db = OHAPP.getInstance().getDb();

    /**
     * Returns this so a caller can chain it before showing the dialog. If it is never called the
     * listener stays null, and every callback site checks for null, so results are then dropped
     * silently.
     */
    public PopupDialogFragment initInterface(OnNewMessageDialogFinish onNewMessageDialogFinish) {
        this.onNewMessageDialogFinish = onNewMessageDialogFinish;
        return this;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // Runs before the fragment puts its content view into the dialog, which is when
        // requestFeature has to be called to remove the title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.new_message_dialog_fragment, container, false);

        ImageView imgClose = rootView.findViewById(R.id.imgClose);
        CrystalRangeSeekbar rangeSeekbar = rootView.findViewById(R.id.rangeSeekbar);
        final TextView txtAgeFrom = rootView.findViewById(R.id.txtAgeFrom);
        final TextView txtAgeTo = rootView.findViewById(R.id.txtAgeTo);
        rippleBackground = rootView.findViewById(R.id.content);
        final Button btnStartMessage = rootView.findViewById(R.id.btnStartMessage);
        inputs_layout = rootView.findViewById(R.id.inputs_layout);
        loading_layout = rootView.findViewById(R.id.loading_layout);
        founded_layout = rootView.findViewById(R.id.founded_layout);
        final EditText eTxtMessage = rootView.findViewById(R.id.eTxtMessage);
        foundedUserImage = rootView.findViewById(R.id.foundedUserImage);
        btnOpenChat = rootView.findViewById(R.id.btnOpenChat);
        foundedUserName = rootView.findViewById(R.id.foundedUserName);
        txtCancel = rootView.findViewById(R.id.txtCancel);

        // Loaded once and replayed on the message field whenever the user tries to send an empty
        // message.
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.translate);

        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // In an Arabic locale the thumbs are read in reverse order: with thumbs at 20 and
                // 35, English shows from 20 to 35, while Arabic shows from 35 to 20.
                if (TASK.isArabicLocale()) {
                    txtAgeFrom.setText(getResources().getString(R.string.txtAgeFrom) + maxValue);
                    txtAgeTo.setText(getResources().getString(R.string.txtAgeTo) + minValue);
                } else {
                    txtAgeFrom.setText(getResources().getString(R.string.txtAgeFrom) + minValue);
                    txtAgeTo.setText(getResources().getString(R.string.txtAgeTo) + maxValue);
                }
            }
        });
        // Fires only when a drag ends and uses the same mapping as the labels, so the ages sent
        // match what the labels show.
        rangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                Log.d("CRS=>", String.valueOf(minValue) + " : " + String.valueOf(maxValue));
                if (TASK.isArabicLocale()) {
                    ageFrom = String.valueOf(maxValue);
                    ageTo = String.valueOf(minValue);
                } else {
                    ageFrom = String.valueOf(minValue);
                    ageTo = String.valueOf(maxValue);
                }
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                getDialog().cancel();
            }
        });

        btnStartMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the layout switches; any failure in that helper, such
                // as no focused view, is ignored.
                hideSoftKeyboard(getActivity());
                // Keeps the dialog from being cancelled once a search starts; onStart already sets
                // the same flag each time the dialog is shown.
                getDialog().setCancelable(false);
                // Only the trimmed text is checked for emptiness, but the untrimmed text is what
                // gets sent.
                if (!eTxtMessage.getText().toString().trim().equals("")) {
                    // The network is checked before any layout changes, so an offline user stays
                    // on the input screen with the text still in place.
                    if (TASK.getInstance(getContext()).CheckNetworkConnection()) {
                        inputs_layout.setVisibility(View.GONE);
                        founded_layout.setVisibility(View.GONE);
                        loading_layout.setVisibility(View.VISIBLE);
                        rippleBackground.setVisibility(View.VISIBLE);
                        rippleBackground.startRippleAnimation();
                        // Passes the current values of the age fields, so a later drag does not
                        // change a request already in flight.
                        startMessage(eTxtMessage.getText().toString(), ageFrom, ageTo);
                    } else
                        Toast.makeText(getContext(), getResources()
                                .getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } else {
                    eTxtMessage.startAnimation(anim);
                    Toast.makeText(getContext(), getResources()
                            .getString(R.string.entere_message_to_send), Toast.LENGTH_SHORT).show();
                }

            }
        });
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Timers exist only after a send, so dismissing before any send skips this block.
        if (fTimer != null) {
            fTimer.cancel();
            sTimer.cancel();
        }

        if (onNewMessageDialogFinish != null) {
            // Always reports a null response here. After a match, the cancel button also reports
            // the real response, so the listener gets onDialogDismis twice on that path.
            onNewMessageDialogFinish.onDialogDismis(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setWindowAnimations(R.style.dialog_zoom_animation);
        // With cancelling off, back presses and outside touches do nothing; the dialog closes only
        // through the close icon, the cancel text or whatever the listener does.
        getDialog().setCancelable(false);
    }


    private void startMessage(final String message, final String ageFrom, final String ageTo) {
        //vibrate phone while finding user
        fTimer = new CountDownTimer(50000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
            }

            @Override
            public void onFinish() {

            }
        };
        fTimer.start();
        // vibrate phone after a user was found, until the chat is opened or cancelled
        sTimer = new CountDownTimer(50000, 1200) {
            @Override
            public void onTick(long millisUntilFinished) {
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(150);
            }

            @Override
            public void onFinish() {

            }
        };
        // Form-encoded POST whose fields come from getParams below; the reply is a JSON string
        // handled in onResponse.
        StringRequest startMessageRequest = new StringRequest(Request.Method.POST, Config.START_NEW_MESSAGE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.e("new message response", response);
                // Only the onFinish step does any work, so the response is handled about one
                // second after it arrives and the search animation stays on for at least that
                // long.
                CountDownTimer timer = new CountDownTimer(1000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // The dialog may have been dismissed during the delay; returning here
                        // avoids touching resources or views of a detached fragment.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // ErrorId 0 means a match, 404 means no user in the age range, and any
                            // other code is a server error. A reply without ErrorId or that is not
                            // valid JSON reaches the outer catch.
                            switch (jsonObject.getInt("ErrorId")) {

                                case 0: // working

                                    try {
                                        JSONArray array = jsonObject.getJSONArray("Data");
                                        // Only the first element of Data is read; an empty array
                                        // or a missing key throws JSONException and lands in the
                                        // inner catch as a server error.
                                        final JSONObject obj = array.getJSONObject(0);
                                        final Message aMessage = new Message(obj.getInt("Am_Thread_ID"), obj.getInt("id"), obj.getInt("Am_F_User_ID"), obj.getInt("Am_T_User_ID"), obj.getString("Am_Messgae"), 0, 0,
                                                obj.getString("Am_Record_Date"), obj.getString("Am_F_User_Name"), obj.getString("Am_T_User_Name"),
                                                obj.getString("Am_F_User_Avatar"), obj.getString("Am_T_User_Avatar"),
                                                obj.getString("Am_Delivered_Label"), obj.getString("Am_Read_Label"));
                                        // Stops the search vibration before the match vibration
                                        // starts a few lines below, so the two patterns never
                                        // overlap.
                                        fTimer.cancel();
                                        rippleBackground.setVisibility(View.INVISIBLE);
                                        rippleBackground.stopRippleAnimation();
                                        loading_layout.setVisibility(View.GONE);
                                        inputs_layout.setVisibility(View.GONE);
                                        founded_layout.setVisibility(View.VISIBLE);
                                        foundedUserImage.setVisibility(View.VISIBLE);
                                        // Scales the avatar up to 1.3 and back every 500 ms;
                                        // REVERSE mode with INFINITE repeats makes it pulse for as
                                        // long as the view is shown.
                                        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(foundedUserImage,
                                                PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                                                PropertyValuesHolder.ofFloat("scaleY", 1.3f));
                                        scaleDown.setDuration(500);
                                        scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
                                        scaleDown.setRepeatMode(ObjectAnimator.REVERSE);
                                        scaleDown.start();
                                        foundedUserName.setText(aMessage.getT_UserName());
                                        sTimer.start();
                                        // The avatar URL is the base image URL plus the
                                        // recipient's id. The placeholder is shown until the
                                        // bitmap arrives, and setResource runs only for the loaded
                                        // bitmap.
                                        Glide.with(getActivity()).load(Config.LOAD_IMAGE_USER_URL + aMessage.getT_UserId()).asBitmap().placeholder(R.drawable.deafult_avatar).centerCrop().into(new BitmapImageViewTarget(foundedUserImage) {
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                // Crops the loaded bitmap to a circle and plays the
                                                // match sound only once the image is set. Any
                                                // exception is swallowed, which leaves the image
                                                // without rounding and no sound.
                                                try {
                                                    RoundedBitmapDrawable circularBitmapDrawable =
                                                            RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                                                    circularBitmapDrawable.setCircular(true);
                                                    foundedUserImage.setImageDrawable(circularBitmapDrawable);
                                                    MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.messenger_sound_cut);
                                                    mp.start();
                                                    // The player is released when playback ends so each
                                                    // match does not leak a MediaPlayer.
                                                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                        @Override
                                                        public void onCompletion(MediaPlayer mp) {
                                                            mp.release();
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                }

                                            }
                                        });
                                        btnOpenChat.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                sTimer.cancel();
                                                // The current user's id is read from shared
                                                // preferences as a string and parsed, while the
                                                // recipient's id and name come from the parsed
                                                // message.
                                                ChatThread anChatThread = new ChatThread(aMessage.getThreadID(),
                                                        Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id")),
                                                        aMessage.getT_UserId(), "", aMessage.getT_UserName(),
                                                        "", "", false, 0);
                                                // Sends the raw response first and then the chat
                                                // thread to open. This click does not dismiss the
                                                // dialog itself, so closing it is left to the
                                                // listener.
                                                if (onNewMessageDialogFinish != null) {
                                                    onNewMessageDialogFinish.onDialogDismis(response);
                                                    onNewMessageDialogFinish.onDialogDismisWithOpend(anChatThread);
                                                }
                                            }
                                        });

                                        txtCancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                sTimer.cancel();
                                                // Dismissing also runs onDismiss, which cancels both
                                                // timers and reports a null response besides the one
                                                // sent on the next lines.
                                                getDialog().dismiss();
                                                if (onNewMessageDialogFinish != null) {
                                                    onNewMessageDialogFinish.onDialogDismis(response);
                                                }
                                            }
                                        });

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A success code with a malformed Data payload is treated
                                        // like a server error and returns the user to the inputs.
                                        showInputsAgain(R.string.server_error);
                                    }
                                    break;
                                case 404: // no user found in the age range
                                    // The message text and seekbar are still in the hidden inputs
                                    // layout, so the user can widen the range and send again.
                                    showInputsAgain(R.string.didnt_found_user_at_age_range);
                                    break;
                                default:
                                    showInputsAgain(R.string.server_error);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showInputsAgain(R.string.server_error);
                        }

                    }
                };
                timer.start();
            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // Network or HTTP failures skip the one-second delay and restore the inputs at
                // once, but only while the fragment is attached.
                showInputsAgain(R.string.server_error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Every request carries the stored email and password as credentials, the sender
                // id from preferences, a thread id of "0", the message, and the age bounds
                // captured when startMessage was called.
                Map<String, String> params = new HashMap<>();
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("Am_Thread_ID", "0");
                params.put("Am_F_User_ID", OHAPP.getInstance().getSharedPreferences().readString("id"));
                params.put("Am_Messgae", message);
                params.put("Am_From_Age", ageFrom);
                params.put("Am_To_Age", ageTo);

                return params;
            }
        };
        OHAPP.getInstance().addToRequestQueue(startMessageRequest);
    }

    // a search that found no one: say why and give the message and age range back
    private void showInputsAgain(int reason) {
        // Is only ever called after startMessage has created both timers, so cancelling them here
        // cannot hit null; cancelling sTimer before it has started does nothing.
        Toast.makeText(getContext(), getResources().getString(reason), Toast.LENGTH_SHORT).show();
        loading_layout.setVisibility(View.GONE);
        founded_layout.setVisibility(View.GONE);
        // The dialog stays non-cancelable after this, so the user must send again or use the close
        // icon.
        inputs_layout.setVisibility(View.VISIBLE);
        fTimer.cancel();
        sTimer.cancel();
    }

    /**
     * Static so it can be used without an instance. Any exception, such as a null activity or no
     * focused view, is swallowed and the keyboard then stays as it was.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

}
