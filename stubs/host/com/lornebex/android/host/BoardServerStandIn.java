package com.lornebex.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Lornebex board server, which cannot be had here: a small working replacement that serves the
 * app's API over HTTPS on 127.0.0.1:443 (with the build's self-signed certificate) and keeps its own state.
 * <ul>
 * <li>v1, XML replies: {@code https://<subdomain>.lornebex.com/index.php/api/lornebex/<function>/}, JSON bodies;</li>
 * <li>v2, JSON: {@code /api/v2/...}; v3 search and saved filters: {@code /apiv3/...};</li>
 * <li>the subdomain lookup at {@code https://login.lornebex.com/...get_all_subdomains_for_email/}, and
 * {@code https://<subdomain>.service.example/index.php/api/app/unregister_device_token/}.</li>
 * </ul>
 * Every request but the lookup and login must carry the account's {@code apikey} header, and, for an account
 * with an MFA secret, its current one-time code in {@code otp}. The state starts from board-server-seed.json.
 * XML replies carry no whitespace between elements, as the app's parsers need.
 */
public final class BoardServerStandIn implements AutoCloseable {

    public static final String INVALID_OTP = "Invalid OTP";
    private static final String[] SECTION_NAMES = {"backlog", "requested", "progress", "done", "archive"};

    private final HttpsServer server;
    private JSONObject seed;
    private final List<JSONObject> accounts = new ArrayList<>();
    private final List<JSONObject> projects = new ArrayList<>();
    private final Map<Long, JSONObject> boards = new LinkedHashMap<>();
    private final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<Long, List<Long>> favourites = new HashMap<>();
    private final List<JSONObject> searchFilters = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Long> deviceTokens = new HashMap<>();
    private final Map<String, Boolean> pushAuthentication = new HashMap<>();
    private final Map<Integer, JSONObject> loginAttempts = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private long nextId;
    private boolean failNextRequest;

    public BoardServerStandIn() throws Exception {
        char[] pass = System.getProperty("standin.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        reset();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Puts the state back to the seed. */
    public synchronized void reset() throws IOException, JSONException {
        try (InputStream in = BoardServerStandIn.class.getResourceAsStream("board-server-seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        accounts.clear();
        projects.clear();
        boards.clear();
        tasks.clear();
        favourites.clear();
        searchFilters.clear();
        files.clear();
        deviceTokens.clear();
        pushAuthentication.clear();
        loginAttempts.clear();
        requests.clear();
        nextId = 1000;
        failNextRequest = false;
        for (JSONObject a : objects(seed.getJSONArray("accounts"))) accounts.add(a);
        for (JSONObject p : objects(seed.getJSONArray("projects"))) projects.add(p);
        for (JSONObject b : objects(seed.getJSONArray("boards"))) boards.put(b.getLong("id"), b);
        JSONObject favs = seed.getJSONObject("favourites");
        for (Iterator<String> it = favs.keys(); it.hasNext(); ) {
            String user = it.next();
            favourites.put(Long.parseLong(user), longs(favs.getJSONArray(user)));
        }
        for (JSONObject t : objects(seed.getJSONArray("tasks"))) {
            t.put("position", cellTasks(t.getLong("board"), t.getLong("column"), t.getLong("lane")).size());
            for (JSONObject attachment : objects(t.optJSONArray("attachments"))) {
                byte[] png = png(attachment.getString("image"), 64, 48);
                attachment.put("uniqueName", newUniqueName(".png")).put("fileType", ".png").put("fileSize", png.length);
                files.put(attachment.getString("uniqueName"), png);
            }
            tasks.put(t.getLong("id"), t);
        }
        for (JSONObject t : tasks.values()) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/inlineImages/[a-zA-Z0-9]{20}").matcher(htmlOf(t));
            while (m.find()) files.put(m.group(), png("ffb300", 32, 32));
        }
        for (JSONObject f : objects(seed.getJSONArray("searchFilters"))) {
            JSONArray query = new JSONArray().put(new JSONObject().put("command", "select").put("field", new JSONArray()));
            for (JSONObject w : objects(f.getJSONArray("where"))) query.put(w);
            searchFilters.add(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name"))
                    .put("query", new JSONObject().put("query", query).toString()));
        }
    }

    // ---- what the tests and the start play on the server's side

    /** The requests served so far, each as "METHOD path", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The next request fails with HTTP 500 and this stand-in's error reply. */
    public synchronized void failNextRequest() {
        failNextRequest = true;
    }

    public synchronized JSONObject storedTask(long id) {
        return tasks.get(id);
    }

    public synchronized JSONObject account(String email) {
        for (JSONObject a : accounts) if (a.optString("email").equalsIgnoreCase(email)) return a;
        return null;
    }

    public synchronized List<Long> favouriteBoards(long userId) {
        return new ArrayList<>(favourites.getOrDefault(userId, new ArrayList<>()));
    }

    public synchronized Long deviceTokenOwner(String token) {
        return deviceTokens.get(token);
    }

    public synchronized boolean pushAuthenticationEnabled(String token) {
        return pushAuthentication.getOrDefault(token, false);
    }

    /**
     * A login attempt on another device that waits for this account's approval; the real server would push it
     * to the account's devices. Returns {"LoginAttemptId", "SecretId"}, as the push message carries them.
     */
    public synchronized JSONObject newLoginAttempt(String email) throws JSONException {
        int id = (int) nextId();
        JSONObject attempt = new JSONObject().put("LoginAttemptId", String.valueOf(id))
                .put("SecretId", newUniqueName("")).put("email", email).put("status", "pending");
        loginAttempts.put(id, attempt);
        return attempt;
    }

    public synchronized String loginAttemptStatus(int id) {
        return loginAttempts.get(id).optString("status");
    }

    /** The one-time code the server expects now for a Base32 secret (RFC 6238: HMAC-SHA1, 30 s, 6 digits). */
    public static String totp(String base32Secret, long timeMillis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(base32(base32Secret), "RAW"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(Math.floorDiv(timeMillis / 1000, 30)).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format(Locale.US, "%06d", binary % 1_000_000);
    }

    // ---- dispatch

    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        final String contentType;
        final byte[] body;

        Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        int status = 200;
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("x-http-method-override");
            byte[] body = ex.getRequestBody().readAllBytes();
            requests.add(method + " " + path);
            if (failNextRequest) {
                failNextRequest = false;
                throw new ApiError(500, "The server is out of order");
            }
            String subdomain = host.substring(0, host.indexOf('.'));
            if (host.equals("login.lornebex.com") && path.endsWith("/get_all_subdomains_for_email/")) {
                reply = subdomainsForEmail(form(new String(body, StandardCharsets.UTF_8)));
            } else if (host.endsWith(".service.example") && path.equals("/index.php/api/app/unregister_device_token/")) {
                JSONObject account = authenticate(subdomain, ex);
                reply = unregisterDeviceToken(account, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (!host.endsWith(".lornebex.com")) {
                throw new ApiError(404, "Unknown host " + host);
            } else if (path.startsWith("/index.php/api/lornebex/")) {
                String function = path.substring("/index.php/api/lornebex/".length()).replace("/", "");
                if (function.equals("login")) {
                    reply = login(subdomain, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (function.equals("add_attachment")) {
                    reply = addAttachment(authenticate(subdomain, ex), ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else {
                    reply = v1(function, authenticate(subdomain, ex), new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
            } else if (path.startsWith("/api/v2/")) {
                JSONObject account = authenticate(subdomain, ex);
                String form = "GET".equals(override) ? new String(body, StandardCharsets.UTF_8) : "";
                reply = v2(account, method, path.substring("/api/v2/".length()), form(form));
            } else if (path.startsWith("/apiv3/")) {
                reply = v3(authenticate(subdomain, ex), path.substring("/apiv3/".length()), query);
            } else {
                throw new ApiError(404, "Unknown path " + path);
            }
        } catch (ApiError e) {
            status = e.status;
            reply = xml("<apiResponse><Error>" + esc(e.getMessage()) + "</Error></apiResponse>");
        } catch (Exception e) {
            status = 400;
            reply = xml("<apiResponse><Error>" + esc("Bad request: " + e) + "</Error></apiResponse>");
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("X-Lornebex-Version", "1.0-standin");
        ex.sendResponseHeaders(status, reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private JSONObject authenticate(String subdomain, HttpExchange ex) throws Exception {
        String apiKey = ex.getRequestHeaders().getFirst("apikey");
        for (JSONObject account : accounts) {
            if (account.getString("apikey").equals(apiKey) && strings(account.getJSONArray("subdomains")).contains(subdomain)) {
                if (account.optBoolean("locked")) throw new ApiError(403, "The account is locked");
                if (account.has("mfasecret")) {
                    String otp = ex.getRequestHeaders().getFirst("otp");
                    long now = System.currentTimeMillis();
                    String secret = account.getString("mfasecret");
                    if (otp == null || !(otp.equals(totp(secret, now)) || otp.equals(totp(secret, now - 30_000)))) {
                        throw new ApiError(401, INVALID_OTP);
                    }
                }
                return account;
            }
        }
        throw new ApiError(401, "Invalid API key");
    }

    private Reply v1(String function, JSONObject account, JSONObject body) throws Exception {
        switch (function) {
            case "get_projects_and_boards": return projectsAndBoards();
            case "get_board_settings": return boardSettings(board(body.getLong("boardid")));
            case "get_task_details": return xml(taskXml(task(body.getLong("taskid")), body.has("history")));
            case "create_new_task": return createTask(account, body);
            case "edit_task": return editTask(account, body);
            case "move_task": return moveTask(body);
            case "delete_task": return deleteTask(body);
            case "block_task": return blockTask(account, body);
            case "add_comment": return addComment(account, body);
            case "add_subtask": return addSubtask(body);
            case "edit_subtask": return editSubtask(body);
            case "log_time": return logTime(account, body);
            case "get_attachment": return attachment(body);
            case "get_inline_images": return inlineImage(body);
            case "register_device_token": return registerDeviceToken(account, body);
            case "set_push_authentication_status": return setPushAuthentication(account, body);
            case "verify_login_authentication": return answerLoginAttempt(account, body, "approved");
            case "lock_user_account": return lockAccount(account, body);
            default: throw new ApiError(404, "Unknown function " + function);
        }
    }

    private Reply v2(JSONObject account, String method, String path, Map<String, String> form) throws Exception {
        String[] p = path.split("/");
        long userId = account.getLong("userid");
        if (p[0].equals("myFavoriteBoards")) {
            List<Long> favs = favourites.computeIfAbsent(userId, k -> new ArrayList<>());
            if (p.length == 1) {
                JSONArray data = new JSONArray();
                for (int i = 0; i < favs.size(); i++) data.put(new JSONObject().put("board_id", favs.get(i)).put("position", i));
                return json(new JSONObject().put("data", data));
            }
            long boardId = board(Long.parseLong(p[1])).getLong("id");
            if (method.equals("PUT")) {
                if (!favs.contains(boardId)) favs.add(boardId);
                return json(new JSONObject().put("data", new JSONObject().put("position", favs.indexOf(boardId))));
            }
            favs.remove(boardId);
            return json(new JSONObject().put("data", new JSONObject()));
        }
        if (p[0].equals("boards") && p.length >= 3) {
            JSONObject board = board(Long.parseLong(p[1]));
            JSONArray data = new JSONArray();
            switch (p[2]) {
                case "currentStructure": return json(new JSONObject().put("data", structure(board)));
                case "cardTypes":
                    for (JSONObject type : objects(board.getJSONArray("cardTypes"))) {
                        data.put(new JSONObject().put("type_id", type.getInt("typeId")).put("color", type.opt("color"))
                                .put("card_color_sync", type.opt("colorSync")));
                    }
                    return json(new JSONObject().put("data", data));
                case "tags":
                    for (JSONObject tag : objects(board.getJSONArray("tags"))) data.put(new JSONObject().put("tag_id", tag.getInt("tagId")));
                    return json(new JSONObject().put("data", data));
                default: throw new ApiError(404, "Unknown path " + path);
            }
        }
        JSONArray data = new JSONArray();
        switch (p[0]) {
            case "customFields":
                List<String> fieldIds = ids(form.get("field_ids"));
                for (JSONObject b : boards.values()) {
                    for (JSONObject field : objects(b.getJSONArray("customFields"))) {
                        if (fieldIds.contains(String.valueOf(field.getInt("fieldid")))) {
                            data.put(new JSONObject().put("field_id", field.getInt("fieldid")).put("type", field.getString("type"))
                                    .put("value_with_time", field.optInt("valueWithTime")));
                        }
                    }
                }
                return json(new JSONObject().put("data", data));
            case "cardTypes":
                List<String> typeIds = ids(form.get("type_ids"));
                for (JSONObject b : boards.values()) {
                    for (JSONObject type : objects(b.getJSONArray("cardTypes"))) {
                        if (typeIds.contains(String.valueOf(type.getInt("typeId")))) {
                            data.put(new JSONObject().put("type_id", type.getInt("typeId")).put("name", type.getString("name"))
                                    .put("all_properties_are_locked", type.getInt("locked")).put("is_enabled", type.getInt("enabled"))
                                    .put("color", type.opt("color")).put("card_color_sync", type.opt("colorSync")));
                        }
                    }
                }
                return json(new JSONObject().put("data", data));
            case "tags":
                List<String> tagIds = ids(form.get("tag_ids"));
                for (JSONObject b : boards.values()) {
                    for (JSONObject tag : objects(b.getJSONArray("tags"))) {
                        if (tagIds.contains(String.valueOf(tag.getInt("tagId")))) {
                            data.put(new JSONObject().put("tag_id", tag.getInt("tagId")).put("label", tag.getString("label"))
                                    .put("color", tag.getString("color")));
                        }
                    }
                }
                return json(new JSONObject().put("data", data));
            case "cards":
                JSONObject card = task(Long.parseLong(p[1]));
                List<JSONObject> links = objects(card.optJSONArray("links"));
                for (int i = 0; i < links.size(); i++) {
                    data.put(new JSONObject().put("card_id", links.get(i).getLong("card")).put("link_type", links.get(i).getString("type"))
                            .put("position", i));
                }
                return json(new JSONObject().put("data", data));
            default: throw new ApiError(404, "Unknown path " + path);
        }
    }

    private Reply v3(JSONObject account, String path, String query) throws Exception {
        Map<String, String> params = form(query == null ? "" : query);
        if (path.equals("searchfilters")) {
            if (!String.valueOf(account.getLong("userid")).equals(params.get("userid[]"))) throw new ApiError(403, "Not your filters");
            JSONArray data = new JSONArray();
            for (JSONObject f : searchFilters) data.put(f);
            return json(new JSONObject().put("data", data));
        }
        if (path.equals("search")) {
            return json(new JSONObject().put("data", search(new JSONObject(params.get("searchquery")))));
        }
        throw new ApiError(404, "Unknown path " + path);
    }

    // ---- accounts and devices

    private Reply subdomainsForEmail(Map<String, String> form) throws JSONException {
        JSONObject account = account(form.getOrDefault("login_email", ""));
        JSONArray subdomains = account == null ? new JSONArray() : account.getJSONArray("subdomains");
        return json(new JSONObject().put("response", true).put("resparray", subdomains));
    }

    private Reply login(String subdomain, JSONObject body) throws Exception {
        JSONObject account = account(body.optString("email"));
        if (account == null || !account.getString("password").equals(body.optString("pass"))
                || !strings(account.getJSONArray("subdomains")).contains(subdomain)) {
            throw new ApiError(401, "Wrong email or password");
        }
        if (account.optBoolean("locked")) throw new ApiError(403, "The account is locked");
        return xml("<apiResponse>" + el("apikey", account.getString("apikey")) + el("username", account.getString("username"))
                + el("email", account.getString("email")) + el("realname", account.getString("realname"))
                + el("userid", account.get("userid")) + el("companyname", seed.getString("company"))
                + el("timezone", account.getString("timezone")) + "</apiResponse>");
    }

    private Reply registerDeviceToken(JSONObject account, JSONObject body) throws JSONException {
        if (body.has("oldtoken")) deviceTokens.remove(body.getString("oldtoken"));
        deviceTokens.put(body.getString("newtoken"), account.getLong("userid"));
        return status("1");
    }

    private Reply unregisterDeviceToken(JSONObject account, JSONObject body) throws JSONException {
        String token = body.optString("token");
        if (!Long.valueOf(account.getLong("userid")).equals(deviceTokens.get(token))) return status("Unknown device token");
        deviceTokens.remove(token);
        pushAuthentication.remove(token);
        return status("1");
    }

    private Reply setPushAuthentication(JSONObject account, JSONObject body) throws Exception {
        String token = body.getString("token");
        if (!Long.valueOf(account.getLong("userid")).equals(deviceTokens.get(token))) throw new ApiError(400, "Unknown device token");
        pushAuthentication.put(token, "1".equals(body.optString("status")));
        return status("1");
    }

    private JSONObject pendingAttempt(JSONObject account, JSONObject body) throws Exception {
        String token = body.optString("token");
        if (!pushAuthentication.getOrDefault(token, false) || !Long.valueOf(account.getLong("userid")).equals(deviceTokens.get(token))) {
            throw new ApiError(403, "This device is not enrolled for push authentication");
        }
        JSONObject attempt = loginAttempts.get(body.getInt("attempt_id"));
        if (attempt == null || !attempt.getString("SecretId").equals(body.optString("secret"))
                || !attempt.getString("email").equalsIgnoreCase(account.getString("email"))) {
            throw new ApiError(404, "Unknown login attempt");
        }
        return attempt;
    }

    private Reply answerLoginAttempt(JSONObject account, JSONObject body, String answer) throws Exception {
        pendingAttempt(account, body).put("status", answer);
        return status("1");
    }

    private Reply lockAccount(JSONObject account, JSONObject body) throws Exception {
        pendingAttempt(account, body).put("status", "locked");
        account.put("locked", true);
        return status("1");
    }

    // ---- projects, boards, structure, settings

    private Reply projectsAndBoards() throws JSONException {
        StringBuilder sb = new StringBuilder("<apiResponse><projects>");
        for (JSONObject project : projects) {
            sb.append("<project>").append(el("id", project.get("id"))).append(el("name", project.getString("name"))).append("<boards>");
            for (long boardId : longs(project.getJSONArray("boards"))) {
                sb.append("<board>").append(el("id", boardId)).append(el("name", boards.get(boardId).getString("name"))).append("</board>");
            }
            sb.append("</boards></project>");
        }
        return xml(sb.append("</projects></apiResponse>").toString());
    }

    private JSONObject structure(JSONObject board) throws JSONException {
        JSONObject columns = new JSONObject();
        for (JSONObject c : objects(board.getJSONArray("columns"))) {
            columns.put(String.valueOf(c.getInt("id")), new JSONObject().put("workflow_id", c.getInt("workflow"))
                    .put("name", c.getString("name")).put("cards_per_row", 1).put("parent_column_id", String.valueOf(c.getInt("parent")))
                    .put("section", c.getInt("section")).put("description", c.optString("description")));
        }
        JSONObject lanes = new JSONObject();
        for (JSONObject l : objects(board.getJSONArray("lanes"))) {
            lanes.put(String.valueOf(l.getInt("id")), new JSONObject().put("color", l.getString("color"))
                    .put("name", l.getString("name")).put("description", l.optString("description")));
        }
        JSONObject workflows = new JSONObject();
        for (JSONObject w : objects(board.getJSONArray("workflows"))) {
            JSONArray bottomColumns = new JSONArray();
            for (JSONObject c : objects(board.getJSONArray("columns"))) {
                if (c.getInt("workflow") == w.getInt("id") && children(board, c.getInt("id")).isEmpty()) bottomColumns.put(c.getInt("id"));
            }
            JSONArray bottomLanes = new JSONArray();
            for (JSONObject l : objects(board.getJSONArray("lanes"))) if (l.getInt("workflow") == w.getInt("id")) bottomLanes.put(l.getInt("id"));
            workflows.put(String.valueOf(w.getInt("id")), new JSONObject().put("type", w.getInt("type")).put("is_enabled", w.getInt("enabled"))
                    .put("position", w.getInt("position")).put("name", w.getString("name"))
                    .put("bottom_columns", bottomColumns).put("bottom_lanes", bottomLanes));
        }
        return new JSONObject().put("columns", columns).put("lanes", lanes).put("workflows", workflows);
    }

    private List<JSONObject> children(JSONObject board, int columnId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject c : objects(board.getJSONArray("columns"))) if (c.getInt("parent") == columnId) result.add(c);
        return result;
    }

    private Reply boardSettings(JSONObject board) throws JSONException {
        StringBuilder sb = new StringBuilder("<apiResponse><types>");
        for (String type : strings(board.getJSONArray("types"))) sb.append(el("type", type));
        sb.append("</types><templates>");
        for (String template : strings(board.getJSONArray("templates"))) sb.append(el("template", template));
        sb.append("</templates><customFields>");
        for (JSONObject f : objects(board.getJSONArray("customFields"))) {
            sb.append("<field>").append(el("fieldid", f.get("fieldid"))).append(el("name", f.getString("name")))
                    .append(el("type", f.getString("type"))).append(el("mandatory", f.get("mandatory")))
                    .append(el("immutable", f.get("immutable"))).append(el("possibleValues", f.getString("possibleValues"))).append("</field>");
        }
        sb.append("</customFields><avatars>");
        for (JSONObject account : accounts) {
            sb.append("<user>").append(el("avatar", account.optString("avatar"))).append(el("username", account.getString("username"))).append("</user>");
        }
        return xml(sb.append("</avatars></apiResponse>").toString());
    }

    // ---- tasks

    private JSONObject board(long id) throws ApiError {
        JSONObject board = boards.get(id);
        if (board == null) throw new ApiError(404, "Board " + id + " not found");
        return board;
    }

    private JSONObject task(long id) throws ApiError {
        JSONObject task = tasks.get(id);
        if (task == null) throw new ApiError(404, "Task " + id + " not found");
        return task;
    }

    private JSONObject column(JSONObject board, long id) throws JSONException {
        for (JSONObject c : objects(board.getJSONArray("columns"))) if (c.getLong("id") == id) return c;
        return null;
    }

    private JSONObject lane(JSONObject board, long id) throws JSONException {
        for (JSONObject l : objects(board.getJSONArray("lanes"))) if (l.getLong("id") == id) return l;
        return null;
    }

    private JSONObject workflow(JSONObject board, long id) throws JSONException {
        for (JSONObject w : objects(board.getJSONArray("workflows"))) if (w.getLong("id") == id) return w;
        return null;
    }

    /** The column's id path, "<section>_<ancestor ids>_<id>", as the app builds it from the structure. */
    private String columnIdPath(JSONObject board, JSONObject column) throws JSONException {
        String path = String.valueOf(column.getInt("id"));
        for (JSONObject c = column; c.getInt("parent") != 0; ) {
            c = column(board, c.getInt("parent"));
            path = c.getInt("id") + "_" + path;
        }
        return SECTION_NAMES[column.getInt("section") - 1] + "_" + path;
    }

    private String columnNamePath(JSONObject board, JSONObject column) throws JSONException {
        String path = column.getString("name");
        for (JSONObject c = column; c.getInt("parent") != 0; ) {
            c = column(board, c.getInt("parent"));
            path = c.getString("name") + "___NAME_DELIMITER___" + path;
        }
        return path;
    }

    /** The tasks of a cell in position order. */
    private List<JSONObject> cellTasks(long boardId, long columnId, long laneId) throws JSONException {
        List<JSONObject> cell = new ArrayList<>();
        for (JSONObject t : tasks.values()) {
            if (t.getLong("board") == boardId && t.getLong("column") == columnId && t.getLong("lane") == laneId) cell.add(t);
        }
        cell.sort((a, b) -> Integer.compare(a.optInt("position"), b.optInt("position")));
        return cell;
    }

    /** Puts the task into the cell at the position (the end when it is -1) and renumbers both cells. */
    private void place(JSONObject task, long columnId, long laneId, int position) throws JSONException {
        long board = task.getLong("board");
        List<JSONObject> oldCell = cellTasks(board, task.getLong("column"), task.getLong("lane"));
        oldCell.remove(task);
        for (int i = 0; i < oldCell.size(); i++) oldCell.get(i).put("position", i);
        task.put("column", columnId).put("lane", laneId);
        List<JSONObject> cell = cellTasks(board, columnId, laneId);
        cell.remove(task);
        cell.add(position < 0 || position > cell.size() ? cell.size() : position, task);
        for (int i = 0; i < cell.size(); i++) cell.get(i).put("position", i);
    }

    private String taskXml(JSONObject t, boolean withHistory) throws JSONException {
        JSONObject board = boards.get(t.getLong("board"));
        JSONObject column = column(board, t.getLong("column"));
        JSONObject lane = lane(board, t.getLong("lane"));
        List<JSONObject> subtasks = objects(t.optJSONArray("subtasks"));
        int complete = 0;
        for (JSONObject s : subtasks) complete += s.optInt("complete");
        StringBuilder sb = new StringBuilder("<task>");
        sb.append(el("taskid", t.getLong("id"))).append(el("boardid", t.getLong("board")))
                .append(el("title", t.optString("title"))).append(el("description", t.optString("description")))
                .append(el("assignee", t.optString("assignee"))).append(el("color", t.optString("color")))
                .append(el("priority", t.optString("priority"))).append(el("size", t.optString("size", "0")))
                .append(el("tags", t.optString("tags"))).append(el("type", t.optString("type")))
                .append(el("deadlineoriginalformat", t.optString("deadline"))).append(el("extlink", t.optString("extlink")))
                .append(el("position", t.optInt("position")))
                .append(el("columnname", column.getString("name"))).append(el("columnpath", columnNamePath(board, column)))
                .append(el("columnid", columnIdPath(board, column))).append(el("lanename", lane.getString("name")))
                .append(el("laneid", t.getLong("lane"))).append(el("subtasks", subtasks.size()))
                .append(el("subtaskscomplete", complete)).append(el("logedtime", t.optDouble("loggedtime", 0)))
                .append(el("blocked", t.optInt("blocked"))).append(el("blockedreason", t.optString("blockedreason")))
                .append(el("workflow", workflow(board, column.getInt("workflow")).getInt("type")))
                .append(el("workflow_id", column.getInt("workflow")));
        sb.append("<attachments>");
        for (JSONObject a : objects(t.optJSONArray("attachments"))) {
            sb.append("<attachment>").append(el("clientName", a.getString("clientName"))).append(el("uniqueName", a.getString("uniqueName")))
                    .append(el("fileType", a.getString("fileType"))).append(el("fileSize", a.get("fileSize"))).append("</attachment>");
        }
        sb.append("</attachments><subtaskdetails>");
        for (JSONObject s : subtasks) {
            sb.append("<subtask>").append(el("subtaskid", s.getLong("id"))).append(el("title", s.optString("title")))
                    .append(el("assignee", s.optString("assignee")))
                    .append(el("completiondate", s.optInt("complete") == 1 ? s.optString("completiondate") : "")).append("</subtask>");
        }
        sb.append("</subtaskdetails><comments>");
        for (JSONObject c : objects(t.optJSONArray("comments"))) {
            sb.append("<comment>").append(el("historyid", c.getLong("id"))).append(el("author", c.getString("author")))
                    .append(el("date", c.getString("date"))).append(el("text", c.optString("text"))).append("</comment>");
        }
        sb.append("</comments>");
        if (withHistory) {
            sb.append("<historydetails>");
            for (JSONObject h : objects(t.optJSONArray("history"))) {
                sb.append("<item>").append(el("historyid", h.getLong("id"))).append(el("eventtype", h.getString("eventtype")))
                        .append(el("historyevent", h.getString("historyevent"))).append(el("details", h.optString("details")))
                        .append(el("author", h.getString("author"))).append(el("entrydate", h.getString("entrydate"))).append("</item>");
            }
            sb.append("</historydetails>");
        }
        sb.append("<customfields>");
        JSONObject values = t.optJSONObject("customFields");
        for (JSONObject f : objects(board.getJSONArray("customFields"))) {
            String id = String.valueOf(f.getInt("fieldid"));
            if (values == null || !values.has(id)) continue;
            sb.append("<field>").append(el("fieldid", id)).append(el("name", f.getString("name"))).append(el("type", f.getString("type")))
                    .append(el("value", values.getString(id))).append(el("mandatory", f.get("mandatory")))
                    .append(el("immutable", f.get("immutable"))).append("</field>");
        }
        return sb.append("</customfields></task>").toString();
    }

    private void history(JSONObject task, JSONObject account, String type, String event, String details) throws JSONException {
        if (!task.has("history")) task.put("history", new JSONArray());
        task.getJSONArray("history").put(new JSONObject().put("id", nextId()).put("eventtype", type).put("historyevent", event)
                .put("details", details).put("author", account.getString("username")).put("entrydate", now()));
    }

    /** Writes the task's fields and custom fields (by name) that the request carries. */
    private void applyFields(JSONObject task, JSONObject board, JSONObject body) throws Exception {
        for (String key : new String[]{"title", "description", "assignee", "priority", "size", "tags", "deadline", "type", "extlink"}) {
            if (body.has(key)) task.put(key, body.getString(key));
        }
        if (body.has("color")) task.put("color", "#" + body.getString("color").replace("#", "").toLowerCase(Locale.US));
        if (task.optString("title").trim().isEmpty()) throw new ApiError(400, "The title cannot be empty");
        if (body.has("size") && !body.getString("size").matches("\\d*(\\.\\d+)?")) throw new ApiError(400, "The size must be a number");
        for (JSONObject f : objects(board.getJSONArray("customFields"))) {
            if (body.has(f.getString("name"))) {
                if (!task.has("customFields")) task.put("customFields", new JSONObject());
                task.getJSONObject("customFields").put(String.valueOf(f.getInt("fieldid")), body.getString(f.getString("name")));
            }
        }
    }

    private Reply createTask(JSONObject account, JSONObject body) throws Exception {
        JSONObject board = board(body.getLong("boardid"));
        JSONObject task = new JSONObject().put("id", nextId()).put("board", board.getLong("id")).put("color", "#ffffff");
        applyFields(task, board, body);
        long columnId;
        long laneId;
        String moveTo = body.optString("movetopath");
        if (moveTo.matches("l_\\d+_c_.*")) {
            laneId = Long.parseLong(moveTo.substring(2, moveTo.indexOf("_c_")));
            String path = moveTo.substring(moveTo.indexOf("_c_") + 3);
            columnId = Long.parseLong(path.substring(path.lastIndexOf('_') + 1));
        } else {
            JSONObject firstLane = objects(board.getJSONArray("lanes")).get(0);
            laneId = firstLane.getLong("id");
            columnId = -1;
            for (JSONObject c : objects(board.getJSONArray("columns"))) {
                if (c.getInt("workflow") == firstLane.getInt("workflow") && children(board, c.getInt("id")).isEmpty()) {
                    columnId = c.getLong("id");
                    break;
                }
            }
        }
        JSONObject column = column(board, columnId);
        JSONObject lane = lane(board, laneId);
        if (column == null || lane == null || column.getInt("workflow") != lane.getInt("workflow")) throw new ApiError(400, "No such column or lane");
        if (workflow(board, column.getInt("workflow")).getInt("type") == 1) task.put("workItem", "Initiative");
        task.put("column", columnId).put("lane", laneId).put("position", -1);
        tasks.put(task.getLong("id"), task);
        place(task, columnId, laneId, -1);
        history(task, account, "Tasks", "Task created", task.getString("title"));
        return xml("<apiResponse>" + el("taskid", task.getLong("id")) + taskXml(task, false) + "</apiResponse>");
    }

    private Reply editTask(JSONObject account, JSONObject body) throws Exception {
        JSONObject task = tasks.get(body.optLong("taskid"));
        if (task == null || task.getLong("board") != body.optLong("boardid")) return status("Task " + body.optLong("taskid") + " not found");
        JSONObject edited = new JSONObject(task.toString());
        try {
            applyFields(edited, boards.get(task.getLong("board")), body);
        } catch (ApiError e) {
            return status(e.getMessage());
        }
        for (Iterator<String> it = edited.keys(); it.hasNext(); ) {
            String key = it.next();
            task.put(key, edited.get(key));
        }
        history(task, account, "Tasks", "Task properties changed", body.toString());
        return status("1");
    }

    private Reply moveTask(JSONObject body) throws Exception {
        JSONObject task = tasks.get(body.optLong("taskid"));
        if (task == null) return status("Task " + body.optLong("taskid") + " not found");
        JSONObject board = boards.get(task.getLong("board"));
        String path = body.optString("columnid");
        JSONObject column = column(board, Long.parseLong(path.substring(path.lastIndexOf('_') + 1)));
        JSONObject lane = lane(board, body.optLong("laneid"));
        if (column == null || lane == null || !children(board, column.getInt("id")).isEmpty()
                || column.getInt("workflow") != lane.getInt("workflow") || !columnIdPath(board, column).equals(path)) {
            return status("The task cannot be moved there");
        }
        place(task, column.getLong("id"), lane.getLong("id"), Integer.parseInt(body.optString("position", "-1")));
        return status("1");
    }

    private Reply deleteTask(JSONObject body) throws JSONException {
        long id = body.optLong("taskid");
        JSONObject task = tasks.get(id);
        if (task != null) {
            List<JSONObject> cell = cellTasks(task.getLong("board"), task.getLong("column"), task.getLong("lane"));
            tasks.remove(id);
            cell.remove(task);
            for (int i = 0; i < cell.size(); i++) cell.get(i).put("position", i);
            return status("1");
        }
        for (JSONObject t : tasks.values()) {
            JSONArray subtasks = t.optJSONArray("subtasks");
            for (int i = 0; subtasks != null && i < subtasks.length(); i++) {
                if (subtasks.getJSONObject(i).getLong("id") == id) {
                    subtasks.remove(i);
                    return status("1");
                }
            }
        }
        return status("Task " + id + " not found");
    }

    private Reply blockTask(JSONObject account, JSONObject body) throws Exception {
        JSONObject task = task(body.getLong("taskid"));
        switch (body.getString("event")) {
            case "block": task.put("blocked", 1).put("blockedreason", body.optString("blockreason")); break;
            case "unblock": task.put("blocked", 0).put("blockedreason", ""); break;
            case "editblock": task.put("blockedreason", body.optString("blockreason")); break;
            default: throw new ApiError(400, "Unknown event " + body.getString("event"));
        }
        history(task, account, "Tasks", "Task " + body.getString("event"), body.optString("blockreason"));
        return status("1");
    }

    private Reply addComment(JSONObject account, JSONObject body) throws Exception {
        JSONObject task = task(body.getLong("taskid"));
        String text = body.optString("comment");
        if (text.trim().isEmpty()) throw new ApiError(400, "The comment is empty");
        JSONObject comment = new JSONObject().put("id", nextId()).put("author", account.getString("username")).put("date", now()).put("text", text);
        if (!task.has("comments")) task.put("comments", new JSONArray());
        task.getJSONArray("comments").put(comment);
        return xml("<apiResponse><comment>" + el("id", comment.getLong("id")) + el("date", comment.getString("date"))
                + el("author", comment.getString("author")) + el("event", "comment") + "</comment></apiResponse>");
    }

    private Reply addSubtask(JSONObject body) throws Exception {
        JSONObject task = task(Long.parseLong(body.getString("taskparent")));
        if (body.optString("title").trim().isEmpty()) throw new ApiError(400, "The title cannot be empty");
        JSONObject subtask = new JSONObject().put("id", nextId()).put("title", body.getString("title"))
                .put("assignee", body.optString("assignee")).put("complete", 0);
        if (!task.has("subtasks")) task.put("subtasks", new JSONArray());
        task.getJSONArray("subtasks").put(subtask);
        return xml("<apiResponse>" + el("subtaskid", subtask.getLong("id")) + "</apiResponse>");
    }

    private Reply editSubtask(JSONObject body) throws JSONException {
        long id = body.optLong("subtaskid");
        for (JSONObject t : tasks.values()) {
            for (JSONObject s : objects(t.optJSONArray("subtasks"))) {
                if (s.getLong("id") != id) continue;
                if (body.has("title")) s.put("title", body.getString("title"));
                if (body.has("assignee")) s.put("assignee", body.getString("assignee"));
                if (body.has("complete")) {
                    s.put("complete", "1".equals(body.getString("complete")) ? 1 : 0)
                            .put("completiondate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                }
                return status("1");
            }
        }
        return status("Subtask " + id + " not found");
    }

    private Reply logTime(JSONObject account, JSONObject body) throws Exception {
        JSONObject task = task(body.getLong("taskid"));
        double hours = Double.parseDouble(body.getString("loggedtime"));
        if (hours <= 0) throw new ApiError(400, "The time must be greater than zero");
        task.put("loggedtime", task.optDouble("loggedtime", 0) + hours);
        history(task, account, "Updates", "Worklog updated", body.getString("loggedtime") + " hours on " + java.time.LocalDate.parse(body.getString("date"))
                + ": " + body.optString("description"));
        return status("1");
    }

    // ---- attachments and images

    private Reply addAttachment(JSONObject account, String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String params = null;
        String fileName = null;
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (headers.contains("name=\"params\"")) params = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                fileName = m.find() ? m.group(1) : "file";
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (params == null || file == null) throw new ApiError(400, "A file and its params are needed");
        JSONObject task = task(new JSONObject(params).getLong("taskid"));
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        JSONObject attachment = new JSONObject().put("clientName", fileName).put("uniqueName", newUniqueName(ext))
                .put("fileType", ext).put("fileSize", file.length);
        files.put(attachment.getString("uniqueName"), file);
        if (!task.has("attachments")) task.put("attachments", new JSONArray());
        task.getJSONArray("attachments").put(attachment);
        history(task, account, "Attachments", "Attachment added", fileName);
        return xml("<apiResponse><attachment>" + el("clientName", fileName) + el("uniqueName", attachment.getString("uniqueName"))
                + el("fileType", ext) + el("fileSize", file.length) + "</attachment></apiResponse>");
    }

    private Reply attachment(JSONObject body) throws Exception {
        JSONObject task = task(body.getLong("taskid"));
        String uniqueName = body.optString("uniquename");
        for (JSONObject a : objects(task.optJSONArray("attachments"))) {
            if (!a.getString("uniqueName").equals(uniqueName)) continue;
            byte[] bytes = files.get(uniqueName);
            if (!"yes".equals(body.optString("thumbnail"))) return new Reply("application/octet-stream", bytes);
            BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            if (image == null) throw new ApiError(404, "No thumbnail for " + a.getString("clientName"));
            int width = Math.min(64, image.getWidth());
            int height = Math.max(1, image.getHeight() * width / image.getWidth());
            BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            thumbnail.getGraphics().drawImage(image, 0, 0, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "png", out);
            return new Reply("image/png", out.toByteArray());
        }
        throw new ApiError(404, "Attachment " + uniqueName + " not found");
    }

    /** The task's description and comments, where its inline images stand. */
    private static String htmlOf(JSONObject task) throws JSONException {
        StringBuilder html = new StringBuilder(task.optString("description"));
        for (JSONObject comment : objects(task.optJSONArray("comments"))) html.append(comment.getString("text"));
        return html.toString();
    }

    private Reply inlineImage(JSONObject body) throws Exception {
        byte[] bytes = files.get(body.optString("url"));
        if (bytes == null || !htmlOf(task(body.getLong("taskid"))).contains(body.getString("url"))) {
            throw new ApiError(404, "Image not found");
        }
        return new Reply("image/png", bytes);
    }

    private static byte[] png(String rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, Integer.parseInt(rgb, 16));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String newUniqueName(String ext) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random(nextId());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb + ext;
    }

    // ---- search

    private JSONArray search(JSONObject query) throws Exception {
        List<JSONObject> where = new ArrayList<>();
        int take = Integer.MAX_VALUE;
        for (JSONObject command : objects(query.getJSONArray("query"))) {
            if (command.getString("command").equals("where")) where.add(command);
            if (command.getString("command").equals("take")) take = command.getInt("value");
        }
        JSONArray result = new JSONArray();
        for (JSONObject task : tasks.values()) {
            boolean matches = true;
            for (JSONObject clause : where) matches &= matches(task, clause);
            if (matches && result.length() < take) result.put(searchResult(task));
        }
        return result;
    }

    private boolean matches(JSONObject task, JSONObject clause) throws Exception {
        Object field = clause.get("field");
        String name = field instanceof JSONObject ? ((JSONObject) field).getString("fieldName") : (String) field;
        String operator = clause.getString("operator");
        Object value = clause.get("value");
        JSONObject board = boards.get(task.getLong("board"));
        JSONObject column = column(board, task.getLong("column"));
        switch (name) {
            case "searchString":
                String text = String.valueOf(value).toLowerCase(Locale.ROOT);
                for (String f : strings(((JSONObject) field).getJSONArray("fields"))) {
                    String v = f.equals("taskid") ? String.valueOf(task.getLong("id")) : task.optString(f);
                    if (v.toLowerCase(Locale.ROOT).contains(text)) return true;
                }
                return false;
            case "section":
                List<String> sections = strings((JSONArray) value);
                boolean in = sections.contains(String.valueOf(column.getInt("section")));
                return operator.equals("=") == in;
            case "deadline":
                String deadline = task.optString("deadline");
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                if (!"Today".equals(value) || !operator.equals("<")) throw new ApiError(400, "Unsupported deadline clause");
                return !deadline.isEmpty() && deadline.compareTo(today) < 0;
            case "taskid":
                return strings((JSONArray) value).contains(String.valueOf(task.getLong("id")));
            case "boardparent": return compare(String.valueOf(task.getLong("board")), operator, value);
            case "columnid": return compare(columnIdPath(board, column), operator, value);
            case "laneid": return compare(String.valueOf(task.getLong("lane")), operator, value);
            case "workflowId": return compare(String.valueOf(column.getInt("workflow")), operator, value);
            case "workItem": return compare(task.optString("workItem", "Card"), operator, value);
            case "blocked": return compare(String.valueOf(task.optInt("blocked")), operator, value);
            case "assignee": case "title": case "tags": case "description": case "priority": case "type":
                return compare(task.optString(name), operator, value);
            default: throw new ApiError(400, "Unsupported search field " + name);
        }
    }

    private static boolean compare(String actual, String operator, Object value) throws ApiError {
        String expected = String.valueOf(value);
        switch (operator) {
            case "=": return actual.equals(expected);
            case "!=": return !actual.equals(expected);
            case "contains": return actual.toLowerCase(Locale.ROOT).contains(expected.toLowerCase(Locale.ROOT));
            default: throw new ApiError(400, "Unsupported operator " + operator);
        }
    }

    private JSONObject searchResult(JSONObject t) throws JSONException {
        JSONObject board = boards.get(t.getLong("board"));
        JSONObject column = column(board, t.getLong("column"));
        int finished = 0;
        List<JSONObject> subtasks = objects(t.optJSONArray("subtasks"));
        for (JSONObject s : subtasks) finished += s.optInt("complete");
        JSONArray children = new JSONArray();
        int done = 0;
        for (JSONObject link : objects(t.optJSONArray("links"))) {
            JSONObject child = tasks.get(link.getLong("card"));
            if (!"child".equals(link.getString("type")) || child == null) continue;
            int section = column(boards.get(child.getLong("board")), child.getLong("column")).getInt("section");
            if (section >= 4) done++;
            children.put(new JSONObject().put("taskid", child.getLong("id")).put("section", section).put("blocked", child.optInt("blocked")));
        }
        return new JSONObject().put("taskid", t.getLong("id")).put("boardparent", t.getLong("board"))
                .put("workflowId", column.getInt("workflow")).put("columnid", columnIdPath(board, column))
                .put("columnname", column.getString("name")).put("laneid", t.getLong("lane"))
                .put("lanename", lane(board, t.getLong("lane")).getString("name")).put("positionInCell", t.optInt("position") + 1)
                .put("assignee", t.optString("assignee")).put("title", t.optString("title"))
                .put("description", t.optString("description")).put("tcolor", t.optString("color"))
                .put("priority", t.optString("priority")).put("size", t.optString("size")).put("typeName", t.optString("type"))
                .put("tags", t.optString("tags")).put("extlink", t.optString("extlink"))
                .put("deadline", t.optString("deadline").isEmpty() ? JSONObject.NULL : t.getString("deadline"))
                .put("finishedSubtasksCount", finished).put("unfinishedSubtasksCount", subtasks.size() - finished)
                .put("blocked", t.optInt("blocked") == 1 ? "yes" : "no").put("blockedreason", t.optString("blockedreason"))
                .put("attachments", t.optJSONArray("attachments") == null ? new JSONArray() : t.getJSONArray("attachments"))
                .put("comments", String.valueOf(objects(t.optJSONArray("comments")).size()))
                .put("workItem", t.optString("workItem", "Card")).put("taskparent", "")
                .put("childCardsProgress", children.length() == 0 ? 0 : done * 100 / children.length())
                .put("links", new JSONObject().put("children", children));
    }

    // ---- helpers

    private long nextId() {
        return ++nextId;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static Reply xml(String xml) {
        return new Reply("text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(JSONObject json) {
        return new Reply("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A status-list reply: "1" for done, else the reason. */
    private static Reply status(String result) {
        return xml("<apiResponse>" + el("result", result) + "</apiResponse>");
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static List<String> ids(String commaSeparated) {
        return commaSeparated == null ? new ArrayList<>() : Arrays.asList(commaSeparated.split(","));
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static List<Long> longs(JSONArray array) throws JSONException {
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getLong(i));
        return list;
    }

    private static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : s.toUpperCase(Locale.US).toCharArray()) {
            int value = alphabet.indexOf(c);
            if (value < 0) continue;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
