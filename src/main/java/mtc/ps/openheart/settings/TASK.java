/*
 * Helper bound to one Context, covering display language, status bar colour, snackbars, network
 * checks and image encoding. getInstance keeps the first Context it is given and relaxes
 * StrictMode on the calling thread each time. checkLocale reads the saved setting_language through
 * OHAPP.getInstance(), so the OHAPP instance must exist first, then calls setArabicLocale or
 * setEnglishLocale, which change the JVM default locale that isArabicLocale reads back.
 * Reachability is checked in two ways: a blocking ping run as a shell process, called directly or
 * through AsyncConnectTask on a worker thread, and a query of the active network's type and state.
 */
package mtc.ps.openheart.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import mtc.ps.openheart.R;

public class TASK {
    /**
     * The Context given to the first getInstance call or to the constructor; every resource lookup
     * and startActivity in this class goes through it.
     */
    public Context thisContext;

    /**
     * Shared instance; once set it is never replaced, so contexts passed to later getInstance
     * calls are ignored.
     */
    private static TASK mInstance;
    public static final String GOOGLE="http://8.8.8.8";
    public TASK(Context context){
        this.thisContext=context;
    }
    /**
     * Example: if OHAPP.onCreate makes the first call with the application, an Activity passed
     * later is not stored and thisContext stays the application.
     */
    public static TASK getInstance(Context context){
        if (mInstance == null) {
            mInstance = new TASK(context);
        }
        // Applied on every call, to whichever thread calls: permitAll lets that thread do disk and
        // network work without StrictMode flagging it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        return mInstance;
    }

    /******************************************************
     * color the status bar with the dark primary color
     ******************************************************/
    @SuppressLint("NewApi")
    public static void setStatusBarColorDark(Activity activity) {

        // setStatusBarColor exists from API 21; on older versions the bar keeps its default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag must be cleared and the system bar background flag added, or
            // the colour set below is not drawn.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        }

    }

    public static Bitmap getBitmapFromView(View view) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        // Paints the background first, or plain white when there is none, so transparent parts of
        // the view come out white rather than clear.
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /******************************************************
     * check the id the current locale is arabic or no
     ******************************************************/
    public static Boolean isArabicLocale(){
        // Returns true only when the default language code is exactly ar.
        String languageToLoad  = Locale.getDefault().getLanguage();
        return languageToLoad.equals("ar")?true:false;
    }

    public void checkLocale(){
        // A stored -1 is taken as no choice yet: the default locale then picks 0 for Arabic or 1
        // for English, and that value is saved.
        if(OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language")==-1){
            if(isArabicLocale()){
                OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language",0);
                setArabicLocale();
            }else{
                OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language",1);
                setEnglishLocale();
            }
        }else{
            // Any stored value other than 0 means English and is rewritten as 1; for example, a
            // stored 2 becomes 1 and English is applied. The write in the 0 branch stores the same
            // value again.
            if(OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language")==0){
                OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language",0);
                setArabicLocale();
            }else {
                OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language",1);
                setEnglishLocale();
            }
        }
    }
    /******************************************************
     * set the current locale ot Arabic
     ******************************************************/
    public void setArabicLocale() {
        // Unlike OHAPP.setArabicLocale, this also sets a default font, and it updates the
        // resources of thisContext.
        Locale anLocale = new Locale("ar");
        Locale.setDefault(anLocale);
        android.content.res.Configuration anConfiguration = new android.content.res.Configuration();
        anConfiguration.locale = anLocale;
        thisContext.getResources().updateConfiguration(anConfiguration, thisContext.getResources().getDisplayMetrics());
        FontsOverride.setDefaultFont(thisContext,"MONOSPACE", "fonts/Cocon-Next-Arabic-Light.otf");
    }

    /******************************************************
     * set the current locale ot English
     ******************************************************/
    public void setEnglishLocale() {
        Locale anLocale = new Locale("en");
        Locale.setDefault(anLocale);
        android.content.res.Configuration anConfiguration = new android.content.res.Configuration();
        anConfiguration.locale = anLocale;
        thisContext.getResources().updateConfiguration(anConfiguration, thisContext.getResources().getDisplayMetrics());
        FontsOverride.setDefaultFont(thisContext,"MONOSPACE", "fonts/Cocon-Next-Arabic-Light.otf");
    }

    /**
     * Text_id and ActionText_id are string resource ids, TextColor is a colour value rather than a
     * resource id, and TextSize goes to TextView.setTextSize, which takes sp units.
     */
    public void ShowSnakBar(CoordinatorLayout coordinatorLayout, int Text_id, int TextColor, int TextSize, int Duration, int ActionText_id) {

        Snackbar snackbar;
        // setDuration replaces LENGTH_LONG with Duration, which can be milliseconds or a Snackbar
        // LENGTH_ constant.
        snackbar = Snackbar.make(coordinatorLayout, thisContext.getResources().getString(Text_id), Snackbar.LENGTH_LONG).setDuration(Duration)
                .setAction(thisContext.getResources().getString(ActionText_id), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackbar.setActionTextColor(thisContext.getResources().getColor(R.color.colorSnackBarButton));
        // snackbar_text is the design library's message view inside the snackbar layout.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(TextColor);
        textView.setTextSize(TextSize);
        snackbar.show();
    }
    /**
     * Same build as ShowSnakBar, but the action opens the system Wi-Fi settings screen.
     */
    public void ShowSnakBarSetting(CoordinatorLayout coordinatorLayout, int Text_id, int TextColor, int TextSize, int Duration, int ActionText_id) {

        Snackbar snackbar;
        snackbar = Snackbar.make(coordinatorLayout, thisContext.getResources().getString(Text_id), Snackbar.LENGTH_LONG).setDuration(Duration)
                .setAction(thisContext.getResources().getString(ActionText_id), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // thisContext may be something other than an Activity, and starting an
                        // activity from such a context requires a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        thisContext.startActivity(intent);
                    }
                });
        snackbar.setActionTextColor(thisContext.getResources().getColor(R.color.colorSnackBarButton));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(TextColor);
        textView.setTextSize(TextSize);
        snackbar.show();
    }

    /**
     * Same build again; here the action opens this app's own details page in system settings,
     * where its permissions can be changed.
     */
    public void ShowSnakBarSettingDetails(CoordinatorLayout coordinatorLayout, int Text_id, int TextColor, int TextSize, int Duration, int ActionText_id) {

        Snackbar snackbar;
        snackbar = Snackbar.make(coordinatorLayout, thisContext.getResources().getString(Text_id), Snackbar.LENGTH_LONG).setDuration(Duration)
                .setAction(thisContext.getResources().getString(ActionText_id), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent settingDetailsIntent = new Intent();
                        settingDetailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: scheme with getPackageName makes the page show this app
                        // rather than another.
                        settingDetailsIntent.setData(Uri.parse("package:" + thisContext.getPackageName()));
                        // the stored context may be the application, which needs a new task
                        settingDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        thisContext.startActivity(settingDetailsIntent);
                    }
                });
        snackbar.setActionTextColor(thisContext.getResources().getColor(R.color.colorSnackBarButton));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(TextColor);
        textView.setTextSize(TextSize);
        snackbar.show();
    }
    /**
     * Blocks until a single ping to a fixed address exits; exit code 0 means a reply came back,
     * and an IOException or interruption yields false. It can hold the calling thread for as long
     * as the ping takes.
     */
    public boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        boolean isOnline=false;
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int     exitValue = ipProcess.waitFor();
            // Frees the finished process before the result is returned.
            ipProcess.destroy();
            isOnline= (exitValue==0?true:false);
            return (exitValue==0?true:false);
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }

        return isOnline;
    }

    /**
     * Checks only local connectivity, not whether any server answers. Only Wi-Fi and mobile
     * networks count, and a CONNECTING state already counts as online; no active network or any
     * other type gives false.
     */
    public boolean CheckNetworkConnection(){
        boolean is_online=false;
        ConnectivityManager cm =
                (ConnectivityManager) thisContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null) { // connected to the internet
            // For example, a mobile network in state CONNECTING returns true, while a connected
            // network of another type, such as Ethernet, falls to default and returns false.
            switch(activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    if(activeNetwork.getState() == NetworkInfo.State.CONNECTED ||
                            activeNetwork.getState() == NetworkInfo.State.CONNECTING)
                        is_online = true;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    if(activeNetwork.getState() == NetworkInfo.State.CONNECTED ||
                            activeNetwork.getState() == NetworkInfo.State.CONNECTING)
                        is_online = true;
                    break;
                default:
                    break;
            }
        }
        return is_online;
    }
    /**
     * Static counterpart of isOnline's ping check that also logs the result.
     */
    private static boolean isInternet() {
        Runtime runtime = Runtime.getRuntime();
        boolean isOnline=false;
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int     exitValue = ipProcess.waitFor();
            Log.e("exitValue",(exitValue==0?true:false)+"");
            isOnline= (exitValue==0?true:false);
            return (exitValue==0?true:false);
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }

        return isOnline;
    }
    /**
     * Inner, non-static class, so it is created from a TASK object, as in task.new
     * AsyncConnectTask(listener).execute().
     */
    public  class AsyncConnectTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays false if the ping throws, so that path reports offline.
         */
        boolean isOnline=false;
        private MyInterface mListener;
        public AsyncConnectTask(MyInterface listener) {
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Runtime runtime = Runtime.getRuntime();

            try {
                Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
                int     exitValue = ipProcess.waitFor();
                Log.e("exitValue",(exitValue==0?true:false)+"");
                isOnline= (exitValue==0?true:false);
                return (exitValue==0?true:false);
            } catch (IOException e)          { e.printStackTrace(); }
            catch (InterruptedException e) { e.printStackTrace(); }

            return isOnline;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mListener != null) {
                mListener.myMethod(result);
            }

        }
    }
    /**
     * Callback for AsyncConnectTask; myMethod receives true when the ping got a reply.
     */
    public interface MyInterface {
        public void myMethod(boolean isOnline);
    }
    public static String encodeTobase64Final(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 80 drops any alpha channel, so transparent pixels do not survive the
        // encoding.
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] b = baos.toByteArray();
        // NO_WRAP gives one line with no newline characters, so the result fits in a single form
        // field or JSON string.
        String imageEncoded = Base64.encodeToString(b, Base64.NO_WRAP);
        return imageEncoded;

    }
}
