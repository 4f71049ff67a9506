/*
 * Working replacement of the app's web service (gateway.asmx, GetUserImage.aspx, uploader.aspx),
 * which can't be had here: a plain JDK HTTP server (com.sun.net.httpserver) on 127.0.0.1 that keeps
 * accounts, avatars, threads, messages and blocks in memory and computes every answer from the
 * requests it gets. No canned answers and no seeded users: a run makes its users through the same
 * calls the app makes (Register_App_Account, Facebook_App_Login).
 *
 * Start it:   java -cp target/classes gateway.GatewayServer 8080      (prints http://127.0.0.1:8080/)
 * Or in code: GatewayServer s = new GatewayServer(0); s.getBaseUrl(); ... s.stop();
 *
 * Endpoints (base = getBaseUrl()):
 *   POST gateway.asmx/<Method>   form-encoded; answers HTTP 200, JSON {"ErrorId":n,"ErrorMessage":"...","Data":[...]}
 *        Methods: UserLoginAndroid, Register_App_Account, Facebook_App_Login, Update_App_Account_Profile,
 *        Start_App_Message, Send_App_Message, Update_Message_Status, Ban_App_Account; others: ErrorId 400.
 *        ErrorId 0 ok; 404 no such account (wrong e-mail/password) or no such message/user/thread, or nobody
 *        in the age range; 501 e-mail taken; 506 the receiver has blocked the sender; 400 bad request.
 *   POST uploader.aspx           multipart/form-data with accid and file: stores the account's avatar.
 *   GET  GetUserImage.aspx?userid=N   the stored image bytes (HTTP 404 when none).
 * An account's Ap_Avatar (and a message's Am_F_User_Avatar / Am_T_User_Avatar) is the path under the base
 * that serves its image, "GetUserImage.aspx?userid=N", or "" until one is uploaded.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GatewayServer {

    // ---- state (all guarded by "this") ----

    private static final class Account {
        int id;
        String guid, name, mobile = "", email, password, token = "", gender = "", dob = "",
                facebookId = "", deviceType = "0", lastActivity;
    }

    private static final class Message {
        int id, threadId, from, to, delivered, read;
        String text, recordDate;
    }

    private static final class Image {
        final byte[] bytes;
        final String contentType;
        Image(byte[] bytes, String contentType) { this.bytes = bytes; this.contentType = contentType; }
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<Integer, Image> avatars = new HashMap<Integer, Image>();
    private final Map<Integer, int[]> threads = new HashMap<Integer, int[]>();   // thread id -> {user, user}
    private final Map<Integer, Message> messages = new LinkedHashMap<Integer, Message>();
    private final Set<String> blocks = new HashSet<String>();                    // "blocker>blocked"
    private int nextAccountId = 1, nextThreadId = 1, nextMessageId = 1;
    private final Random random = new Random();

    private static final DateTimeFormatter DOB =
            DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HttpServer server;
    private final ExecutorService executor;

    // ---- life cycle ----

    /** Creates the server on 127.0.0.1:port (0 = a free port) and starts it. */
    public GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "gateway-http");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (RuntimeException e) {
                    sendJson(ex, answer(500, "Server error: " + e, null));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        GatewayServer s = new GatewayServer(port);
        System.out.println(s.getBaseUrl());
        // The HttpServer's dispatcher thread keeps the JVM running.
    }

    // ---- routing ----

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/gateway.asmx/")) {
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            sendJson(ex, call(path.substring("/gateway.asmx/".length()), p));
        } else if (path.equals("/uploader.aspx")) {
            sendJson(ex, upload(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody())));
        } else if (path.equals("/GetUserImage.aspx")) {
            Image img = avatar(parseInt(parseForm(ex.getRequestURI().getRawQuery()).get("userid"), -1));
            if (img == null) {
                send(ex, 404, "text/plain; charset=utf-8", "No image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, img.contentType, img.bytes);
            }
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String call(String method, Map<String, String> p) {
        if (method.equals("UserLoginAndroid")) return login(p);
        if (method.equals("Register_App_Account")) return register(p);
        if (method.equals("Facebook_App_Login")) return facebookLogin(p);
        Account me = auth(p.get("Ap_Email"), p.get("Ap_Password"));
        boolean known = method.equals("Update_App_Account_Profile") || method.equals("Start_App_Message")
                || method.equals("Send_App_Message") || method.equals("Update_Message_Status")
                || method.equals("Ban_App_Account");
        if (!known) return answer(400, "Unknown method " + method, null);
        if (me == null) return answer(404, "Wrong e-mail or password", null);
        me.lastActivity = now();
        if (method.equals("Update_App_Account_Profile")) return updateProfile(me, p);
        if (method.equals("Start_App_Message")) return startMessage(me, p);
        if (method.equals("Send_App_Message")) return sendMessage(me, p);
        if (method.equals("Update_Message_Status")) return updateStatus(p);
        return ban(me, p);
    }

    // ---- the methods ----

    private String login(Map<String, String> p) {
        Account a = auth(p.get("Username"), p.get("Password"));
        if (a == null) return answer(404, "Wrong e-mail or password", null);
        if (p.containsKey("New_Token")) a.token = get(p, "New_Token");
        if (!get(p, "Device_Type").isEmpty()) a.deviceType = get(p, "Device_Type");
        a.lastActivity = now();
        return answer(0, "", accountJson(a));
    }

    private String register(Map<String, String> p) {
        String email = get(p, "Ap_Email").trim();
        if (email.isEmpty() || get(p, "Ap_Password").isEmpty()) return answer(400, "Ap_Email and Ap_Password are required", null);
        if (byEmail(email) != null) return answer(501, "E-mail already registered", null);
        return answer(0, "", accountJson(newAccount(p, email, "")));
    }

    private String facebookLogin(Map<String, String> p) {
        String fbId = get(p, "Ap_Password");
        if (fbId.isEmpty()) return answer(400, "Ap_Password (the Facebook id) is required", null);
        Account a = null;
        for (Account x : accounts.values()) if (x.facebookId.equals(fbId)) a = x;
        if (a == null) {
            String email = get(p, "Ap_Email").trim();
            if (email.isEmpty()) email = fbId + "@mail.example";
            if (byEmail(email) != null) return answer(501, "E-mail already registered", null);
            a = newAccount(p, email, fbId);
        } else {
            if (!get(p, "Ap_TokenID").isEmpty()) a.token = get(p, "Ap_TokenID");
            if (!get(p, "Ap_Device_Type").isEmpty()) a.deviceType = get(p, "Ap_Device_Type");
            a.lastActivity = now();
        }
        return answer(0, "", accountJson(a));
    }

    private String updateProfile(Account me, Map<String, String> p) {
        String email = get(p, "New_Ap_Email").trim();
        if (!email.isEmpty()) {
            Account other = byEmail(email);
            if (other != null && other != me) return answer(501, "E-mail already registered", null);
            me.email = email;
        }
        // An empty or missing New_ field keeps the old value.
        if (!get(p, "New_Ap_Password").isEmpty()) me.password = get(p, "New_Ap_Password");
        if (!get(p, "New_Ap_Name").isEmpty()) me.name = get(p, "New_Ap_Name");
        if (!get(p, "New_Ap_Gender").isEmpty()) me.gender = get(p, "New_Ap_Gender");
        if (!get(p, "New_Ap_Dob").isEmpty()) me.dob = get(p, "New_Ap_Dob");
        return answer(0, "", accountJson(me));
    }

    private String startMessage(Account me, Map<String, String> p) {
        int from = parseInt(p.get("Am_From_Age"), 0), to = parseInt(p.get("Am_To_Age"), 0);
        if (from > to) { int t = from; from = to; to = t; }  // Arabic UI sends them swapped
        List<Account> fits = new ArrayList<Account>();
        for (Account a : accounts.values()) {
            if (a == me || blocked(me.id, a.id) || blocked(a.id, me.id)) continue;
            int age = age(a.dob);
            if ((from > 0 || to > 0) && age < 0) continue;
            if (from > 0 && age < from) continue;
            if (to > 0 && age > to) continue;
            fits.add(a);
        }
        if (fits.isEmpty()) return answer(404, "Nobody found in that age range", null);
        Account other = fits.get(random.nextInt(fits.size()));
        int thread = nextThreadId++;
        threads.put(thread, new int[]{me.id, other.id});
        return answer(0, "", messageJson(newMessage(thread, me.id, other.id, get(p, "Am_Messgae"))));
    }

    private String sendMessage(Account me, Map<String, String> p) {
        int toId = parseInt(p.get("Am_T_User_ID"), -1);
        if (!accounts.containsKey(toId)) return answer(404, "No such receiver", null);
        if (blocked(toId, me.id)) return answer(506, "The receiver can't get messages from you", null);
        int thread = parseInt(p.get("Am_Thread_ID"), -1);
        int[] users = threads.get(thread);
        boolean inThread = users != null && ((users[0] == me.id && users[1] == toId) || (users[1] == me.id && users[0] == toId));
        if (!inThread) return answer(404, "No such thread between these users", null);
        return answer(0, "", messageJson(newMessage(thread, me.id, toId, get(p, "Am_Messgae"))));
    }

    private String updateStatus(Map<String, String> p) {
        Message m = messages.get(parseInt(p.get("Message_ID"), -1));
        if (m == null) return answer(404, "No such message", null);
        int type = parseInt(p.get("Status_Type"), 0);
        if (type == 1) {
            m.delivered = 1;
        } else if (type == 2) {
            m.delivered = 1;
            m.read = 1;
        } else {
            return answer(400, "Status_Type must be 1 (delivered) or 2 (read)", null);
        }
        return answer(0, "", messageJson(m));
    }

    private String ban(Account me, Map<String, String> p) {
        int other = parseInt(p.get("Ap_Ban_User_ID"), -1);
        if (!accounts.containsKey(other)) return answer(404, "No such user", null);
        if (other == me.id) return answer(400, "Can't block yourself", null);
        String key = me.id + ">" + other;
        boolean nowBlocked = blocks.add(key);
        if (!nowBlocked) blocks.remove(key);
        return answer(0, "", "{\"Action_Type\":" + str(nowBlocked ? "2" : "1") + "}");
    }

    private String upload(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<String, String>();
        byte[] file = null;
        String fileType = null;
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) return answer(400, "Expected multipart/form-data", null);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;  // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2;  // the CRLF before the delimiter
                byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = null, type = null;
                boolean isFile = false;
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = headerParam(line, "name");
                        isFile = headerParam(line, "filename") != null;
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                if (name != null && (isFile || name.equals("file"))) {
                    file = data;
                    fileType = type;
                } else if (name != null) {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        if (file == null) return answer(400, "No file part", null);
        return storeAvatar(parseInt(fields.get("accid"), -1), file, imageType(fileType, file));
    }

    private synchronized String storeAvatar(int accountId, byte[] bytes, String contentType) {
        Account a = accounts.get(accountId);
        if (a == null) return answer(404, "No such account", null);
        avatars.put(a.id, new Image(bytes, contentType));
        a.lastActivity = now();
        return answer(0, "", null);
    }

    private synchronized Image avatar(int accountId) { return avatars.get(accountId); }

    // ---- helpers on the state ----

    private Account newAccount(Map<String, String> p, String email, String facebookId) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.guid = UUID.randomUUID().toString();
        a.name = get(p, "Ap_Name");
        a.mobile = get(p, "Ap_Mobile");
        a.email = email;
        a.password = get(p, "Ap_Password");
        a.token = get(p, "Ap_TokenID");
        a.gender = get(p, "Ap_Gender");
        a.dob = get(p, "Ap_Dob");
        a.facebookId = facebookId;
        if (!get(p, "Ap_Device_Type").isEmpty()) a.deviceType = get(p, "Ap_Device_Type");
        a.lastActivity = now();
        accounts.put(a.id, a);
        return a;
    }

    private Message newMessage(int thread, int from, int to, String text) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.threadId = thread;
        m.from = from;
        m.to = to;
        m.text = text;
        m.recordDate = now();
        messages.put(m.id, m);
        return m;
    }

    private Account auth(String email, String password) {
        Account a = email == null ? null : byEmail(email.trim());
        return a != null && password != null && a.password.equals(password) ? a : null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private boolean blocked(int blocker, int blockedUser) { return blocks.contains(blocker + ">" + blockedUser); }

    private String avatarPath(int accountId) {
        return avatars.containsKey(accountId) ? "GetUserImage.aspx?userid=" + accountId : "";
    }

    /** Whole years from a dd/MM/yyyy date to today, or -1 when it can't be read. */
    static int age(String dob) {
        try {
            return Period.between(LocalDate.parse(dob.trim(), DOB), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String now() { return LocalDateTime.now().format(STAMP); }

    // ---- JSON ----

    private String accountJson(Account a) {
        int age = age(a.dob);
        return "{\"id\":" + str(String.valueOf(a.id))
                + ",\"Ap_Usr_GUID\":" + str(a.guid)
                + ",\"Ap_Name\":" + str(a.name)
                + ",\"Ap_Mobile\":" + str(a.mobile)
                + ",\"Ap_Email\":" + str(a.email)
                + ",\"Ap_TokenID\":" + str(a.token)
                + ",\"Ap_Gender\":" + str(a.gender)
                + ",\"Ap_Dob\":" + str(a.dob)
                + ",\"Ap_Facebook_ID\":" + str(a.facebookId)
                + ",\"Ap_Avatar\":" + str(avatarPath(a.id))
                + ",\"Ap_Lat\":\"0\",\"Ap_Long\":\"0\""
                + ",\"Ap_Last_Activity\":" + str(a.lastActivity)
                + ",\"Ap_Device_Type\":" + str(a.deviceType)
                + ",\"Ap_Device_Type_Label\":" + str("1".equals(a.deviceType) ? "iOS" : "Android")
                + ",\"Ap_Gender_Label\":" + str("1".equals(a.gender) ? "Male" : "0".equals(a.gender) ? "Female" : "")
                + ",\"Ap_Dob_Age\":" + str(age < 0 ? "" : String.valueOf(age))
                + "}";
    }

    private String messageJson(Message m) {
        Account f = accounts.get(m.from), t = accounts.get(m.to);
        return "{\"id\":" + m.id
                + ",\"Am_Thread_ID\":" + m.threadId
                + ",\"Am_F_User_ID\":" + m.from
                + ",\"Am_T_User_ID\":" + m.to
                + ",\"Am_Messgae\":" + str(m.text)
                + ",\"Am_Record_Date\":" + str(m.recordDate)
                + ",\"Am_F_User_Name\":" + str(f == null ? "" : f.name)
                + ",\"Am_T_User_Name\":" + str(t == null ? "" : t.name)
                + ",\"Am_F_User_Avatar\":" + str(avatarPath(m.from))
                + ",\"Am_T_User_Avatar\":" + str(avatarPath(m.to))
                + ",\"Am_Delivered\":" + m.delivered
                + ",\"Am_Read\":" + m.read
                + ",\"Am_Delivered_Label\":" + str(m.delivered == 1 ? "Delivered" : "Not delivered")
                + ",\"Am_Read_Label\":" + str(m.read == 1 ? "Read" : "Not read")
                + "}";
    }

    /** The envelope every answer has; item is one JSON object for Data, or null for an empty Data. */
    static String answer(int errorId, String message, String item) {
        return "{\"ErrorId\":" + errorId + ",\"ErrorMessage\":" + str(message)
                + ",\"Data\":[" + (item == null ? "" : item) + "]}";
    }

    /** A JSON string literal. */
    static String str(String s) {
        if (s == null) s = "";
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    // ---- HTTP helpers ----

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The value of a "; key=value" parameter in a header (quotes removed), or null. */
    private static String headerParam(String header, String key) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = t.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    /** The part's own image type, else one sniffed from the bytes (loopj sends application/octet-stream). */
    private static String imageType(String declared, byte[] b) {
        if (declared != null && declared.toLowerCase(Locale.ROOT).startsWith("image/")) return declared;
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "image/jpeg";
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }
}
