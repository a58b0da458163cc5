/*
 * Stand-in for the school's web API, which can't be had here. A small working server on loopback
 * that answers every request the app's Server class makes, from state it keeps in memory (students,
 * student codes, classes, award records, megaphone notices, sessions), starting from seed.json
 * beside it. Bodies are JSON; logins and registrations set the session cookie dojo_login.sid.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudentApiServer {
    public static final String SESSION_COOKIE_NAME = "dojo_login.sid";
    private static final long SESSION_LIFETIME_MS = 24L * 60 * 60 * 1000;

    /** One request as it arrived: method, path with query, headers (lower-case names) and body. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Recorded(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private static class Session {
        final String studentId;
        final long expiresAt;

        Session(String studentId, long expiresAt) {
            this.studentId = studentId;
            this.expiresAt = expiresAt;
        }
    }

    /** An answer: status and JSON body. */
    private static class Reply {
        final int status;
        final JsonElement body;
        String cookie;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<String, JsonObject> mCodes = new LinkedHashMap<>();
    private final Map<String, JsonObject> mClasses = new LinkedHashMap<>();
    private final List<JsonObject> mAwardRecords = new ArrayList<>();
    private final List<JsonObject> mMegaphones = new ArrayList<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final List<Recorded> mRequests = Collections.synchronizedList(new ArrayList<Recorded>());

    /**
     * Starts the server on 127.0.0.1 with a fresh copy of the seed state; port 0 picks a free port.
     */
    public StudentApiServer(int port) throws IOException {
        loadSeed();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        StudentApiServer server = new StudentApiServer(port);
        System.out.println("Stand-in school API listening on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Every request received so far, oldest first. */
    public List<Recorded> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** Ends every session, as their expiry would. */
    public synchronized void expireSessions() {
        mSessions.clear();
    }

    // Seed - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void loadSeed() throws IOException {
        JsonObject seed;
        try (InputStream in = StudentApiServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("classes")) {
            mClasses.put(str(e, "classid"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            mUsers.put(str(e, "_id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("codes")) {
            mCodes.put(str(e, "code").toUpperCase(Locale.US), e.getAsJsonObject());
        }
        // Records are seeded by day of the current week (0 is Monday) and hour, in local time.
        Calendar monday = new GregorianCalendar();
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        for (JsonElement e : seed.getAsJsonArray("awardRecords")) {
            JsonObject record = e.getAsJsonObject();
            Calendar when = (Calendar) monday.clone();
            when.add(Calendar.DATE, record.get("day").getAsInt());
            when.add(Calendar.HOUR_OF_DAY, record.get("hour").getAsInt());
            record.addProperty("time", when.getTimeInMillis());
            mAwardRecords.add(record);
        }
        for (JsonElement e : seed.getAsJsonArray("megaphones")) {
            JsonObject notice = e.getAsJsonObject();
            notice.add("seenBy", new JsonArray());
            mMegaphones.add(notice);
        }
    }

    // HTTP - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.US), String.join(", ", h.getValue()));
            }
            byte[] rawBody = readAll(exchange.getRequestBody());
            mRequests.add(new Recorded(method, path + (query != null ? "?" + query : ""), headers,
                    new String(rawBody, StandardCharsets.UTF_8)));

            if (method.equals("GET") && path.startsWith("/img/")) {
                send(exchange, 200, "image/png", readResource("icon.png"), null);
                return;
            }
            Matcher page = Pattern.compile("^/megaphone/([^/]+)$").matcher(path);
            if (method.equals("GET") && page.matches()) {
                String html = "<html><body><p>News!</p><a href=\"inapp://dismiss\">Close</a> "
                        + "<a href=\"inapp://dismissSave\">Don't show again</a> <a href=\"inapp://actionUrl\">More</a>"
                        + "</body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
                return;
            }

            JsonObject body = (rawBody.length > 0)
                    ? JsonParser.parseString(new String(rawBody, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            Reply reply;
            synchronized (this) {
                reply = route(method, path, parseQuery(query), body, sessionOf(headers.get("cookie")));
            }
            send(exchange, reply.status, "application/json; charset=utf-8",
                    new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8), reply.cookie);
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json; charset=utf-8",
                    ("{\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, JsonObject body, Session session) {
        String[] p = path.split("/");
        String route = method + " " + path.replaceAll("^/api/(pstudents?)/[^/]+", "/api/$1/{id}")
                .replaceAll("^/api/student/code/[^/]+$", "/api/student/code/{code}")
                .replaceAll("^/api/megaphones/[^/]+/seen$", "/api/megaphones/{id}/seen")
                .replaceAll("/classes/[^/]+/awardrecords$", "/classes/{classId}/awardrecords");

        switch (route) {
            case "POST /api/session":
                return login(str(body, "email"), str(body, "password"));
            case "POST /api/register/student":
                return register(str(body, "username"), str(body, "password"), str(body, "code"));
            case "GET /api/student/code/{code}":
                return validateCode(decode(p[4]));
            case "POST /api/studentForgotPassword":
                return forgotPassword(str(body, "username"));
            default:
                break;
        }

        if (session == null) {
            return message(401, "Unauthorized");
        }
        if (route.equals("GET /api/megaphones")) {
            return megaphones(session.studentId);
        }
        if (route.equals("POST /api/megaphones/{id}/seen")) {
            return markSeen(decode(p[3]), session.studentId);
        }
        if (p.length < 4 || !route.contains("{id}")) {
            return message(404, "Not found");
        }
        String studentId = decode(p[3]);
        if (!studentId.equals(session.studentId)) {
            return message(403, "Forbidden");
        }
        JsonObject student = mUsers.get(studentId);
        switch (route) {
            case "GET /api/pstudents/{id}":
                return new Reply(200, studentJson(student));
            case "GET /api/pstudents/{id}/classes":
                return classes(student);
            case "GET /api/pstudents/{id}/avatar":
                return avatar(student);
            case "PUT /api/pstudents/{id}/avatar":
                student.addProperty("avurl", str(body, "image"));
                return avatar(student);
            case "POST /api/pstudent/{id}/addParent":
                return addParent(student, str(body, "email"));
            case "POST /api/pstudent/{id}/redeemCode":
                return redeemCode(student, str(body, "code"));
            case "GET /api/pstudents/{id}/classes/{classId}/awardrecords":
                return awardRecords(student, decode(p[5]), query.get("from"), query.get("to"));
            default:
                return message(404, "Not found");
        }
    }

    // Answers - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private Reply login(String username, String password) {
        JsonObject user = findUser(username);
        if (user == null || !str(user, "password").equals(password)) {
            return message(403, "Invalid username or password");
        }
        return sessionReply(user);
    }

    private Reply sessionReply(JsonObject user) {
        JsonObject answer = new JsonObject();
        answer.addProperty("_id", str(user, "_id"));
        answer.addProperty("role", str(user, "role"));
        answer.addProperty("username", str(user, "username"));
        Reply reply = new Reply(200, answer);

        String sid = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + SESSION_LIFETIME_MS;
        mSessions.put(sid, new Session(str(user, "_id"), expiresAt));
        SimpleDateFormat expires = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        expires.setTimeZone(TimeZone.getTimeZone("GMT"));
        reply.cookie = SESSION_COOKIE_NAME + "=" + sid + "; Expires=" + expires.format(new Date(expiresAt)) + "; Path=/; HttpOnly";
        return reply;
    }

    private Reply register(String username, String password, String code) {
        JsonObject studentCode = mCodes.get(code.toUpperCase(Locale.US));
        if (studentCode == null) {
            return message(404, "Student code not found");
        }
        if (studentCode.get("redeemed").getAsBoolean()) {
            return message(400, "redeemed");
        }
        if (username.isEmpty() || password.isEmpty()) {
            return message(400, "Username and password are required");
        }
        if (findUser(username) != null) {
            JsonArray errors = new JsonArray();
            JsonObject error = new JsonObject();
            error.addProperty("field", "username");
            error.addProperty("reason", "taken");
            errors.add(error);
            return new Reply(400, errors);
        }
        JsonObject student = new JsonObject();
        student.addProperty("_id", str(studentCode, "studentId"));
        student.addProperty("username", username);
        student.addProperty("password", password);
        student.addProperty("role", "student");
        student.addProperty("avatar", str(studentCode, "avatar"));
        student.addProperty("avurl", "");
        JsonObject parent = new JsonObject();
        parent.addProperty("email", "");
        parent.addProperty("status", 0);
        student.add("parent", parent);
        JsonArray classes = new JsonArray();
        classes.add(str(studentCode, "classId"));
        student.add("classes", classes);
        mUsers.put(str(student, "_id"), student);
        studentCode.addProperty("redeemed", true);
        return sessionReply(student);
    }

    private Reply validateCode(String code) {
        JsonObject studentCode = mCodes.get(code.toUpperCase(Locale.US));
        if (studentCode == null) {
            return message(404, "Student code not found");
        }
        if (studentCode.get("redeemed").getAsBoolean()) {
            return message(400, "redeemed");
        }
        JsonObject student = new JsonObject();
        student.addProperty("_id", str(studentCode, "studentId"));
        student.addProperty("avatar", str(studentCode, "avatar"));
        JsonObject answer = new JsonObject();
        answer.add("student", student);
        return new Reply(200, answer);
    }

    private Reply forgotPassword(String username) {
        JsonObject user = findUser(username);
        if (user == null || !"student".equals(str(user, "role"))) {
            return message(404, "No user with that username");
        }
        JsonObject parent = user.getAsJsonObject("parent");
        if (parent.get("status").getAsInt() != 1 || str(parent, "email").isEmpty()) {
            return message(400, "no parent confirmed");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("email", str(parent, "email"));
        return new Reply(200, answer);
    }

    private JsonObject studentJson(JsonObject student) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"_id", "username", "avatar", "avurl"}) {
            answer.addProperty(key, str(student, key));
        }
        answer.add("classes", student.get("classes").deepCopy());
        answer.add("parent", student.get("parent").deepCopy());
        return answer;
    }

    private Reply classes(JsonObject student) {
        JsonArray answer = new JsonArray();
        for (JsonElement id : student.getAsJsonArray("classes")) {
            JsonObject schoolClass = mClasses.get(id.getAsString()).deepCopy();
            schoolClass.addProperty("icon", mBaseUrl + str(schoolClass, "icon"));
            answer.add(schoolClass);
        }
        return new Reply(200, answer);
    }

    private Reply avatar(JsonObject student) {
        JsonObject answer = new JsonObject();
        answer.addProperty("avatar", str(student, "avatar"));
        answer.addProperty("avurl", str(student, "avurl"));
        return new Reply(200, answer);
    }

    private Reply addParent(JsonObject student, String email) {
        if (!email.contains("@")) {
            return message(400, "Invalid email");
        }
        JsonObject parent = new JsonObject();
        parent.addProperty("email", email);
        parent.addProperty("status", 0);
        student.add("parent", parent);
        return new Reply(200, parent.deepCopy());
    }

    private Reply redeemCode(JsonObject student, String code) {
        JsonObject studentCode = mCodes.get(code.toUpperCase(Locale.US));
        if (studentCode == null) {
            return err(404, "code not found");
        }
        if (studentCode.get("redeemed").getAsBoolean()) {
            return err(400, "code already redeemed");
        }
        JsonArray classes = student.getAsJsonArray("classes");
        String classId = str(studentCode, "classId");
        if (!classes.contains(new JsonPrimitive(classId))) {
            classes.add(classId);
        }
        studentCode.addProperty("redeemed", true);
        JsonObject answer = new JsonObject();
        answer.addProperty("classid", classId);
        return new Reply(200, answer);
    }

    private Reply awardRecords(JsonObject student, String classId, String from, String to) {
        long fromMs;
        long toMs;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            fromMs = format.parse(from).getTime();
            toMs = format.parse(to).getTime() + 60 * 1000 - 1;
        } catch (ParseException | NullPointerException e) {
            return message(400, "from and to are required");
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray answer = new JsonArray();
        for (JsonObject record : mAwardRecords) {
            long time = record.get("time").getAsLong();
            if (str(record, "studentId").equals(str(student, "_id")) && str(record, "classId").equals(classId)
                    && time >= fromMs && time <= toMs) {
                JsonObject item = new JsonObject();
                item.addProperty("date", iso.format(new Date(time)));
                item.addProperty("name", str(record, "name"));
                item.addProperty("points", record.get("points").getAsInt());
                item.addProperty("icon", mBaseUrl + str(record, "icon"));
                answer.add(item);
            }
        }
        return new Reply(200, answer);
    }

    private Reply megaphones(String studentId) {
        JsonArray answer = new JsonArray();
        for (JsonObject notice : mMegaphones) {
            if (!notice.getAsJsonArray("seenBy").contains(new JsonPrimitive(studentId))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(notice, "id"));
                item.addProperty("type", str(notice, "type"));
                item.addProperty("startUrl", mBaseUrl + "/megaphone/" + str(notice, "id"));
                item.addProperty("actionUrl", str(notice, "actionUrl"));
                answer.add(item);
            }
        }
        return new Reply(200, answer);
    }

    private Reply markSeen(String noticeId, String studentId) {
        for (JsonObject notice : mMegaphones) {
            if (str(notice, "id").equals(noticeId)) {
                JsonArray seenBy = notice.getAsJsonArray("seenBy");
                if (!seenBy.contains(new JsonPrimitive(studentId))) {
                    seenBy.add(studentId);
                }
                return new Reply(200, new JsonObject());
            }
        }
        return message(404, "No such notice");
    }

    // Helpers - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private JsonObject findUser(String username) {
        for (JsonObject user : mUsers.values()) {
            if (str(user, "username").equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    private Session sessionOf(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE_NAME)) {
                synchronized (this) {
                    Session session = mSessions.get(pair[1]);
                    if (session != null && session.expiresAt > System.currentTimeMillis()) {
                        return session;
                    }
                }
            }
        }
        return null;
    }

    private static Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new Reply(status, body);
    }

    private static Reply err(int status, String err) {
        JsonObject body = new JsonObject();
        body.addProperty("err", err);
        return new Reply(status, body);
    }

    private static String str(JsonElement element, String key) {
        JsonElement value = element.getAsJsonObject().get(key);
        return (value != null && value.isJsonPrimitive()) ? value.getAsString() : "";
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String part : query.split("&")) {
                String[] pair = part.split("=", 2);
                result.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
            }
        }
        return result;
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = StudentApiServer.class.getResourceAsStream(name)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, String cookie)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (cookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
