/*
 * Application subclass that sets up process-wide services once at start: a DatabaseHandler, the
 * Hawk store, a cookie manager, the saved display language and two named preference stores; it
 * also owns one Volley request queue. Other code reaches these through the static getInstance and
 * the getters, and the getters build a fresh object whenever a field is still null. A
 * configuration change records the language and picks a font, and setAppOpen flips a stored
 * "is_app_opend" flag after a delay, on the thread that called it.
 */
package mtc.ps.openheart.settings;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.orhanobut.hawk.Hawk;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extending MultiDexApplication lets the app load classes split across several dex files.
 */
public class OHAPP extends MultiDexApplication {
    /**
     * Built in onCreate; getDb falls back to a new handler while this is still null.
     */
    DatabaseHandler db;
    /**
     * Two named stores: open_heart_pref_data for app data such as is_app_opend, and
     * open_heart_pref_settings for settings such as setting_language.
     */
    OHSharedPreferences sharedPreferences;
    OHSharedPreferences sharedPreferencesSettings;
    public static final String TAG = OHAPP.class.getSimpleName();
    /**
     * Language code from the last onConfigurationChanged; null until the first configuration
     * change.
     */
    public static String sDefSystemLanguage;
    /**
     * Set in onCreate; static so any class can reach the application without holding a Context.
     */
    public static OHAPP mInstance;
    /**
     * Created lazily by getRequestQueue and then kept for the life of the process.
     */
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        db=new DatabaseHandler(this);
        // Hawk has to be initialised before any Hawk read or write anywhere else in the app.
        Hawk.init(this).build();
        // Installs a process-wide cookie store that accepts cookies from any host, so requests
        // made through HttpURLConnection send back the cookies a server has set.
        CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );
        // Must come before the next line: checkLocale reaches the settings through
        // OHAPP.getInstance(), which would still return null otherwise.
        mInstance =  this;
        // sharedPreferencesSettings is still null at this point, so checkLocale's reads and writes
        // go through the getter's fallback, which builds a new store on the same file name for
        // each call.
        TASK.getInstance(this).checkLocale();
        sharedPreferences=new OHSharedPreferences("open_heart_pref_data",this);
        sharedPreferencesSettings=new OHSharedPreferences("open_heart_pref_settings",this);
    }

    /******************************************************
     * set the current locale ot Arabic
     ******************************************************/
    public void setArabicLocale() {
        // Locale.setDefault changes the JVM default that TASK.isArabicLocale reads, and
        // updateConfiguration makes later resource lookups resolve for the ar language.
        Locale anLocale = new Locale("ar");
        Locale.setDefault(anLocale);
        android.content.res.Configuration anConfiguration = new android.content.res.Configuration();
        anConfiguration.locale = anLocale;
        getResources().updateConfiguration(anConfiguration, getResources().getDisplayMetrics());
    }
    /******************************************************
     * set the current locale ot English
     ******************************************************/
    public void setEnglishLocale() {
        // Mirrors setArabicLocale with the en language code.
        Locale anLocale = new Locale("en");
        Locale.setDefault(anLocale);
        android.content.res.Configuration anConfiguration = new android.content.res.Configuration();
        anConfiguration.locale = anLocale;
        getResources().updateConfiguration(anConfiguration, getResources().getDisplayMetrics());
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate, so the classes in them can be found.
        MultiDex.install(this);
    }
    /**
     * Writes "is_app_opend" only when it differs from isNewopend. The Handler binds to the calling
     * thread, which needs a Looper. The timer fires once, 100 ms after the call, and then stops; it
     * starts a thread that sleeps 6000 ms, so the post lands about 100 + 6000 = 6100 ms after the
     * call.
     */
    public void setAppOpen(boolean isNewopend){
        if(isNewopend){
            // Created on the caller's thread at call time, so the Runnable below runs there and
            // not on the timer's thread.
            final Handler handlerHomeSlider = new Handler();

            final Runnable updateHomeSlider = new Runnable() {
                public void run() {
                    // Reads first and writes only on a change, so a repeated call with true does
                    // no write.
                    if(!OHAPP.this.getSharedPreferences().readBoolean("is_app_opend")){
                        OHAPP.this.getSharedPreferences().writeBoolean("is_app_opend",true);
                        Log.e("is opend",OHAPP.this.getSharedPreferences().readBoolean("is_app_opend")+"");
                    }
                }
            };

            final Timer swipeTimerHomeOffers = new Timer();
            swipeTimerHomeOffers.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the Timer's own thread after this single
                    // run.
                    swipeTimerHomeOffers.cancel();
                    Thread timerThread = new Thread(){
                        public void run(){
                            try{
                                sleep(6000);
                            }catch(InterruptedException e){
                                e.printStackTrace();
                            }finally{
                                // Placed in finally, so the flag update is still posted when the
                                // sleep is interrupted.
                                handlerHomeSlider.post(updateHomeSlider);
                            }
                        }
                    };
                    timerThread.start();
                }
            }, 100);
        }else {
            // Same delay path as the true branch; only the check and the value written are
            // reversed.
            final Handler handlerHomeSlider = new Handler();

            final Runnable updateHomeSlider = new Runnable() {
                public void run() {
                    if(OHAPP.this.getSharedPreferences().readBoolean("is_app_opend")){
                        OHAPP.this.getSharedPreferences().writeBoolean("is_app_opend",false);
                        Log.e("is opend",OHAPP.this.getSharedPreferences().readBoolean("is_app_opend")+"");
                    }
                }
            };

            final Timer swipeTimerHomeOffers = new Timer();
            swipeTimerHomeOffers.schedule(new TimerTask() {
                @Override
                public void run() {
                    swipeTimerHomeOffers.cancel();
                    Thread timerThread = new Thread(){
                        public void run(){
                            try{
                                sleep(6000);
                            }catch(InterruptedException e){
                                e.printStackTrace();
                            }finally{
                                handlerHomeSlider.post(updateHomeSlider);
                            }
                        }
                    };
                    timerThread.start();
                }
            }, 100);
        }

    }

    /******************************************************
     * remember the new system language and reapply
     * the default font that fits the current locale
     ******************************************************/
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores just the language code of the new configuration, such as ar or en.
        sDefSystemLanguage = newConfig.locale.getLanguage();
        // isArabicLocale reads Locale.getDefault(), not newConfig or sDefSystemLanguage, so the
        // font follows the JVM default locale.
        if(TASK.isArabicLocale()){
            FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/GE_SS_Text_Light.otf");
        }else{
            FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/SanFranciscoDisplay-Regular.otf");
        }

    }
    /**
     * Returns null until onCreate has run.
     */
    public static synchronized OHAPP getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use with the application context, so the queue holds no Activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Tags with TAG, so cancelPendingRequests(TAG) cancels every request added through this
        // overload.
        addToRequestQueue(req, TAG);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        // 20000 ms timeout and 0 retries: each request is tried once and fails after 20 seconds
        // with no response; with no retries the backoff multiplier never comes into play.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If nothing was ever queued the queue does not exist yet, and there is nothing to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
    public OHSharedPreferences getSharedPreferences(){
       // The fallback is not stored back into the field, so while the field is null every call
       // returns a new object on the same preference file.
       return sharedPreferences!=null?sharedPreferences:new OHSharedPreferences("open_heart_pref_data",this);
    }
    public OHSharedPreferences getSharedPreferencesSettings(){
        return sharedPreferencesSettings!=null?sharedPreferencesSettings:new OHSharedPreferences("open_heart_pref_settings",this);
    }

    public DatabaseHandler getDb() {
        // Same fallback pattern: a new DatabaseHandler on each call while db is null.
        return db!=null?db:new DatabaseHandler(this);
    }
}
