package mtc.ps.openheart;

import android.os.Looper;

import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import gateway.GatewayServer;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.OHSharedPreferences;
import mtc.ps.openheart.settings.TASK;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: one gateway replacement on 127.0.0.1 for the whole run, with openheart.server
 * pointing at it before the app's Config is loaded; each test starts from its own application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final GatewayServer SERVER = startServer();

    private static GatewayServer startServer() {
        try {
            GatewayServer server = new GatewayServer(0);
            System.setProperty("openheart.server", server.getBaseUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void playSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    /** TASK keeps the first context it was given; the next test's application makes its own. */
    @After
    public void resetStatics() throws Exception {
        Field task = TASK.class.getDeclaredField("mInstance");
        task.setAccessible(true);
        task.set(null, null);
        Locale.setDefault(Locale.US);
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Lets the app's timers run. */
    protected static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** From now on the app's gateway calls get this body (HTTP 200), or fail unanswered when it is null. */
    protected static void gatewayAnswers(String body) throws Exception {
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                if (body == null) {
                    throw new IOException("no answer");
                }
                return new HttpResponse(200, Collections.<Header>emptyList(), body.getBytes(StandardCharsets.UTF_8));
            }
        }));
        queue.start();
        Field field = OHAPP.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        field.set(OHAPP.getInstance(), queue);
    }

    /** Calls the gateway as another device would: "key", "value", ... */
    protected static JSONObject gateway(String method, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.getBaseUrl() + "gateway.asmx/" + method).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** A new account on the gateway (an e-mail unique to this run), its Data[0]. */
    protected static JSONObject register(String name, String dob) throws Exception {
        String email = name.toLowerCase(Locale.ROOT) + System.nanoTime() + "@mail.example";
        return gateway("Register_App_Account", "Ap_Name", name, "Ap_Email", email, "Ap_Password", "secret1",
                "Ap_Mobile", "face_mobile", "Ap_Gender", "1", "Ap_Dob", dob, "Ap_TokenID", "t", "Ap_Device_Type", "0")
                .getJSONArray("Data").getJSONObject(0);
    }

    /** Stores an account as the log-in screens do, so the app starts logged in. */
    protected static void storeAccount(JSONObject account) throws Exception {
        OHSharedPreferences preferences = OHAPP.getInstance().getSharedPreferences();
        for (String key : new String[]{"id", "Ap_Name", "Ap_Mobile", "Ap_Email", "Ap_Gender", "Ap_Dob", "Ap_Facebook_ID", "Ap_Avatar"}) {
            preferences.writeString(key, account.getString(key));
        }
        preferences.writeString("Ap_Password", "secret1");
        preferences.writeBoolean("is_lgoin", true);
    }
}
