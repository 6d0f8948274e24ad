/*
 * Stand-in for the school's meet server, written for this project (the real server is not
 * available). It serves the sign-in and the mobile endpoints that LoginActivity, Repo and
 * BracketRepo call, over the JDK's HttpServer on 127.0.0.1. The meet's state lives in memory,
 * loaded at start from stubs/seed.json (or the file named by -Dmeet.seed); check-ins, results,
 * field attempts, heats, timing sessions and matches change it. Uploaded clips are kept as files
 * in an uploads folder beside the seed file.
 * Run: stubs.MeetServer [port]   (default 8539; port 0 = any free port)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request goes through handle, which runs route while holding the server's lock, so calls
 * that read or change the in-memory JSON arrays run one at a time. route answers the login call
 * without a token; any other call needs an "Authorization: Bearer" token that a login handed out,
 * and otherwise fails with 401. A thrown Fail becomes its own status with an {"error": message}
 * body, and any other exception becomes a 500. Saved results and field attempts both go through
 * putResult, which re-ranks the event and moves the heat's status forward. Timing sessions are
 * kept per heat and created on first use.
 */
public final class MeetServer {
    private static final String P = "/api/sports/mobile/";
    /** A timing phone counts as online while its last poll is at most this old. */
    private static final long ONLINE_MS = 3000;

    /** A failure reported to the app as {"error": message} with an HTTP status. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Presence and clock offsets of the two timing phones of one heat (index 0 = A, 1 = B). */
    private static final class Session {
        final long[] seen = new long[2];
        final boolean[] left = new boolean[2];
        final Long[] offset = new Long[2];
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File uploads;
    private final JSONObject meet;
    private final JSONArray users, categories, events, athletes, regs, heats, judges, results, notices,
            matches, attempts = new JSONArray();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();

    private MeetServer(int port) throws Exception {
        File seed = new File(System.getProperty("meet.seed", "stubs/seed.json"));
        JSONObject s = new JSONObject(Files.readString(seed.toPath()));
        uploads = new File(seed.getAbsoluteFile().getParentFile(), "uploads");
        meet = s.optJSONObject("meet");
        users = s.getJSONArray("users");
        categories = s.getJSONArray("categories");
        events = s.getJSONArray("events");
        athletes = s.getJSONArray("athletes");
        regs = s.getJSONArray("registrations");
        heats = s.getJSONArray("heats");
        judges = s.getJSONArray("judges");
        results = s.getJSONArray("results");
        notices = s.getJSONArray("announcements");
        matches = s.getJSONArray("matches");
        for (int i = 0; i < events.length(); i++) rerank(events.getJSONObject(i).getInt("id"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public static MeetServer start(int port) throws Exception {
        MeetServer m = new MeetServer(port);
        m.http.start();
        return m;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        MeetServer m = start(args.length > 0 ? Integer.parseInt(args[0]) : 8539);
        System.out.println("Meet server stand-in on http://127.0.0.1:" + m.port());
    }

    // ---------------- HTTP ----------------

    private void handle(HttpExchange ex) {
        int code = 200;
        String out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, body, auth).toString();
            }
        } catch (Fail f) {
            code = f.code;
            out = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 500;
            out = "{\"error\":" + JSONObject.quote("服务器错误：" + e) + "}";
        }
        try {
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int qi(Map<String, String> q, String k) {
        try { return Integer.parseInt(q.get(k)); }
        catch (Exception e) { throw new Fail(400, "参数错误：" + k); }
    }

    private Object route(String method, String path, Map<String, String> q, byte[] body, String auth) throws Exception {
        JSONObject b = method.equals("POST") && !path.equals(P + "video") && body.length > 0
                ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (method.equals("POST") && path.equals("/api/auth/login")) return login(b);
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (user == null) throw new Fail(401, "请先登录");
        String r = path.startsWith(P) ? path.substring(P.length()) : "";
        switch (method + " " + r) {
            case "GET dashboard": return dashboard();
            case "GET my-heats": return list(myHeats(user));
            case "GET events": return list(eventList(all(events)));
            case "GET my-events": return list(eventList(myEvents(user)));
            case "GET heats": return list(heatList(where(heats, "event_id", qi(q, "eventId"))));
            case "GET group-card": return detail(find(heats, "group_code", q.get("code"), "组次码不存在"));
            case "POST checkin": return checkin(b.optInt("heatId"), b.optInt("athleteId"));
            case "GET results": return list(resultRows(q.get("category")));
            case "GET athletes": return list(approved(qi(q, "eventId")));
            case "POST ensure-heat": return ensureHeat(b.optInt("eventId"), b.optJSONArray("athleteIds"));
            case "GET field-attempts": return list(where(attempts, "event_id", qi(q, "eventId")));
            case "POST field-attempt": return saveAttempt(b, user);
            case "POST result": return saveResult(b);
            case "GET time": return o("server_time", System.currentTimeMillis());
            case "POST timing/join": return join(b.optInt("heatId"), b.optString("role"), b.optLong("offset"));
            case "GET timing/session": return session(qi(q, "heatId"), q.get("role"));
            case "POST timing/start": return start(b.optInt("heatId"), b.optLong("startTs"));
            case "POST timing/leave": return leave(b.optInt("heatId"), b.optString("role"));
            case "POST video": return video(qi(q, "heatId"), q.get("kind"), body);
            case "GET my-matches": return list(myMatches(user));
            default:
        }
        if (method.equals("GET") && r.matches("heat/\\d+")) return detail(heat(Integer.parseInt(r.substring(5))));
        if (method.equals("POST") && r.matches("match/\\d+")) return saveMatch(Integer.parseInt(r.substring(6)), b);
        throw new Fail(404, "接口不存在：" + method + " " + path);
    }

    // ---------------- JSON helpers ----------------

    private static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return j;
    }

    private static JSONObject list(List<JSONObject> l) throws Exception { return o("list", new JSONArray(l)); }

    private static List<JSONObject> all(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /** Entries whose field k equals v (numbers and strings compared by their text). */
    private static List<JSONObject> where(JSONArray a, String k, Object v) { return where(all(a), k, v); }

    private static List<JSONObject> where(List<JSONObject> a, String k, Object v) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject j : a) if (String.valueOf(j.opt(k)).equals(String.valueOf(v))) l.add(j);
        return l;
    }

    private static JSONObject find(JSONArray a, String k, Object v, String missing) {
        List<JSONObject> l = where(a, k, v);
        if (l.isEmpty()) throw new Fail(404, missing);
        return l.get(0);
    }

    private JSONObject heat(int id) { return find(heats, "id", id, "组次不存在"); }
    private JSONObject event(int id) { return find(events, "id", id, "项目不存在"); }
    private JSONObject athlete(int id) { return id > 0 ? find(athletes, "id", id, "运动员不存在") : null; }

    private static int nextId(JSONArray a) {
        int m = 0;
        for (JSONObject j : all(a)) m = Math.max(m, j.optInt("id"));
        return m + 1;
    }

    /** The same wording rules as the app: match, time, distance, score, else count. */
    private static String metric(String unit) {
        String u = unit.trim().toLowerCase();
        if (u.contains("比分")) return "match";
        if (u.contains("秒") || u.equals("s")) return "time";
        if (u.contains("米") || u.equals("m")) return "distance";
        return u.contains("分") ? "score" : "count";
    }

    private static final Pattern NUM = Pattern.compile("\\d+(\\.\\d+)?");

    /** The first number in a score ("12.85" → 12.85, "3:1" → 3); null when there is none. */
    private static Double num(String s) {
        Matcher m = NUM.matcher(s);
        return m.find() ? Double.valueOf(m.group()) : null;
    }

    // ---------------- meet data ----------------

    private JSONObject login(JSONObject b) throws Exception {
        for (JSONObject u : where(users, "username", b.optString("username")))
            if (u.optString("password").equals(b.optString("password"))) {
                String t = UUID.randomUUID().toString().replace("-", "");
                tokens.put(t, u.getString("username"));
                return o("token", t, "user", o("username", u.getString("username"), "name", u.optString("name")));
            }
        throw new Fail(401, "账号或密码错误");
    }

    private JSONObject dashboard() throws Exception {
        JSONArray cats = new JSONArray();
        for (int i = 0; i < categories.length(); i++)
            cats.put(o("category", categories.getString(i), "cnt", where(events, "category", categories.getString(i)).size()));
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject h : all(heats)) if (h.optInt("status") < 3) open.add(h);
        open.sort(Comparator.comparing((JSONObject h) -> h.optString("date") + " " + h.optString("time"))
                .thenComparing(h -> h.optInt("heat_no")));
        return o("meet", meet,
                "stats", o("events", events.length(), "athletes", athletes.length(), "heats", heats.length(),
                        "results", results.length(), "registrations", regs.length()),
                "categories", cats, "schedule", new JSONArray(heatList(open)), "announcements", notices);
    }

    private JSONObject heatInfo(JSONObject h) throws Exception {
        JSONObject e = event(h.optInt("event_id"));
        int n = 0, checked = 0;
        for (JSONObject l : all(h.getJSONArray("lanes")))
            if (l.optInt("athlete_id") > 0) { n++; if (l.optInt("checkin") == 1) checked++; }
        return o("id", h.optInt("id"), "event_id", e.optInt("id"), "event_name", e.optString("name"),
                "category", e.optString("category"), "gender", e.optString("gender"), "unit", e.optString("unit"),
                "round", h.optString("round"), "heat_no", h.optInt("heat_no"), "group_code", h.optString("group_code"),
                "status", h.optInt("status"), "date", h.optString("date"), "time", h.optString("time"),
                "athlete_count", n, "checked_count", checked,
                "result_count", where(results, "heat_id", h.optInt("id")).size());
    }

    private List<JSONObject> heatList(List<JSONObject> hs) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject h : hs) l.add(heatInfo(h));
        return l;
    }

    private JSONObject detail(JSONObject h) throws Exception {
        JSONArray lanes = new JSONArray();
        int ev = h.optInt("event_id");
        for (JSONObject l : all(h.getJSONArray("lanes"))) {
            JSONObject a = athlete(l.optInt("athlete_id"));
            List<JSONObject> r = a == null ? List.of() : where(where(results, "event_id", ev), "athlete_id", a.optInt("id"));
            lanes.put(o("lane_no", l.optInt("lane_no"), "athlete_id", a == null ? null : a.optInt("id"),
                    "athlete_name", a == null ? "" : a.optString("name"), "gender", a == null ? "" : a.optString("gender"),
                    "bib_no", a == null ? "" : a.optString("bib"), "college_name", a == null ? "" : a.optString("college"),
                    "checkin_status", l.optInt("checkin"),
                    "score", r.isEmpty() ? "" : r.get(0).optString("score"), "rank_no", r.isEmpty() ? 0 : r.get(0).optInt("rank_no")));
        }
        return o("heat", heatInfo(h), "lanes", lanes, "start_ts", h.has("start_ts") ? h.optLong("start_ts") : null);
    }

    private List<JSONObject> myHeats(String user) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject j : where(judges, "username", user))
            if (j.has("heat_id")) l.add(heatInfo(heat(j.optInt("heat_id"))).put("judge_role", j.optString("role")));
        return l;
    }

    private List<JSONObject> myEvents(String user) throws Exception {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject h : myHeats(user)) ids.add(h.optInt("event_id"));
        List<JSONObject> l = new ArrayList<>();
        for (int id : ids) l.add(event(id));
        return l;
    }

    private List<JSONObject> eventList(List<JSONObject> es) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject e : es) {
            int id = e.optInt("id");
            l.add(o("id", id, "name", e.optString("name"), "category", e.optString("category"),
                    "gender", e.optString("gender"), "unit", e.optString("unit"), "round_type", e.optString("round_type"),
                    "reg_count", where(regs, "event_id", id).size(), "heat_count", where(heats, "event_id", id).size()));
        }
        return l;
    }

    private List<JSONObject> approved(int eventId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : where(regs, "event_id", eventId))
            if (r.optInt("status") == 1) l.add(athlete(r.optInt("athlete_id")));
        return l;
    }

    private JSONObject checkin(int heatId, int athleteId) throws Exception {
        JSONObject h = heat(heatId);
        JSONObject lane = find(h.getJSONArray("lanes"), "athlete_id", athleteId, "该运动员不在本组次");
        lane.put("checkin", 1);
        if (h.optInt("status") == 0) h.put("status", 1);
        return o("ok", true);
    }

    /** The event's first heat; an event without heats gets one with a lane per given athlete. */
    private JSONObject ensureHeat(int eventId, JSONArray athleteIds) throws Exception {
        event(eventId);
        List<JSONObject> hs = where(heats, "event_id", eventId);
        if (!hs.isEmpty()) return o("heat_id", hs.get(0).optInt("id"));
        int id = nextId(heats);
        JSONArray lanes = new JSONArray();
        for (int i = 0; athleteIds != null && i < athleteIds.length(); i++)
            lanes.put(o("lane_no", i + 1, "athlete_id", athleteIds.getInt(i), "checkin", 0));
        heats.put(o("id", id, "event_id", eventId, "round", "决赛", "heat_no", 1, "group_code", "H" + id,
                "date", meet == null ? "" : meet.optString("start_date"), "time", "", "status", 0, "lanes", lanes));
        return o("heat_id", id);
    }

    // ---------------- results ----------------

    /** Ranks one event's results: fastest first for time, best first otherwise, unreadable last (rank 0). */
    private void rerank(int eventId) throws Exception {
        boolean time = metric(event(eventId).optString("unit")).equals("time");
        Comparator<Double> order = time ? Comparator.naturalOrder() : Comparator.reverseOrder();
        List<JSONObject> rs = where(results, "event_id", eventId);
        rs.sort(Comparator.comparing((JSONObject r) -> num(r.optString("score")), Comparator.nullsLast(order)));
        Double prev = null;
        int rank = 0;
        for (int i = 0; i < rs.size(); i++) {
            Double v = num(rs.get(i).optString("score"));
            if (v == null) { rs.get(i).put("rank_no", 0); continue; }
            if (!v.equals(prev)) rank = i + 1;
            prev = v;
            rs.get(i).put("rank_no", rank);
        }
    }

    private void putResult(int eventId, int heatId, int athleteId, String score, String judge) throws Exception {
        List<JSONObject> old = where(where(results, "event_id", eventId), "athlete_id", athleteId);
        JSONObject r = old.isEmpty() ? o("event_id", eventId, "athlete_id", athleteId) : old.get(0);
        if (old.isEmpty()) results.put(r);
        r.put("heat_id", heatId).put("score", score).put("judge", judge);
        rerank(eventId);
        // A heat is finished once every athlete in it has a result, under way before that.
        List<JSONObject> hs = where(heats, "id", heatId);
        if (hs.isEmpty()) return;
        JSONObject h = hs.get(0);
        boolean done = true;
        for (JSONObject l : all(h.getJSONArray("lanes")))
            if (l.optInt("athlete_id") > 0 && where(where(results, "event_id", eventId), "athlete_id", l.optInt("athlete_id")).isEmpty()) done = false;
        h.put("status", done ? 3 : Math.max(h.optInt("status"), 2));
    }

    private JSONObject saveResult(JSONObject b) throws Exception {
        int heatId = b.optInt("heatId"), eventId = b.optInt("eventId");
        int aid = b.isNull("athleteId") ? 0 : b.optInt("athleteId");
        if (aid == 0) {
            JSONObject lane = find(heat(heatId).getJSONArray("lanes"), "lane_no", b.optInt("laneNo"), "该道次没有运动员");
            aid = lane.optInt("athlete_id");
            if (aid == 0) throw new Fail(400, "该道次没有运动员");
        }
        if (eventId == 0) eventId = heat(heatId).optInt("event_id");
        athlete(aid);
        putResult(eventId, heatId, aid, b.optString("score"), b.optString("judge"));
        return o("ok", true);
    }

    /** Stores one field attempt (replacing the same attempt number) and keeps the best as the result. */
    private JSONObject saveAttempt(JSONObject b, String user) throws Exception {
        int ev = b.optInt("eventId"), aid = b.optInt("athleteId"), no = b.optInt("attemptNo");
        event(ev);
        athlete(aid);
        List<JSONObject> mine = where(where(attempts, "event_id", ev), "athlete_id", aid);
        List<JSONObject> same = where(mine, "attempt_no", no);
        JSONObject a = same.isEmpty() ? o("event_id", ev, "athlete_id", aid, "attempt_no", no) : same.get(0);
        if (same.isEmpty()) { attempts.put(a); mine.add(a); }
        a.put("score", b.optString("score")).put("foul", b.optBoolean("foul") ? 1 : 0).put("heat_id", b.optInt("heatId"));
        JSONObject best = null;
        for (JSONObject x : mine) {
            Double v = x.optInt("foul") == 1 ? null : num(x.optString("score"));
            if (v != null && (best == null || v > num(best.optString("score")))) best = x;
        }
        if (best != null) putResult(ev, b.optInt("heatId"), aid, best.optString("score"), user);
        return o("ok", true, "best", best == null ? null : best.optString("score"));
    }

    private List<JSONObject> resultRows(String category) throws Exception {
        List<JSONObject> rs = all(results);
        rs.sort(Comparator.comparing((JSONObject r) -> r.optInt("event_id"))
                .thenComparing(r -> r.optInt("rank_no") == 0 ? Integer.MAX_VALUE : r.optInt("rank_no")));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : rs) {
            JSONObject e = event(r.optInt("event_id")), a = athlete(r.optInt("athlete_id"));
            if (category != null && !category.isEmpty() && !category.equals(e.optString("category"))) continue;
            l.add(o("event_name", e.optString("name"), "gender", e.optString("gender"), "unit", e.optString("unit"),
                    "category", e.optString("category"), "athlete_name", a.optString("name"),
                    "college_name", a.optString("college"), "score", r.optString("score"), "rank_no", r.optInt("rank_no")));
        }
        return l;
    }

    // ---------------- two-phone timing ----------------

    private Session session(int heatId) {
        heat(heatId);
        return sessions.computeIfAbsent(heatId, k -> new Session());
    }

    private static int role(String r) {
        if ("A".equals(r)) return 0;
        if ("B".equals(r)) return 1;
        throw new Fail(400, "角色无效：" + r);
    }

    private JSONObject join(int heatId, String role, long offset) throws Exception {
        Session s = session(heatId);
        int i = role(role);
        s.offset[i] = offset;
        s.seen[i] = System.currentTimeMillis();
        s.left[i] = false;
        return o("ok", true);
    }

    private JSONObject session(int heatId, String role) throws Exception {
        Session s = session(heatId);
        long now = System.currentTimeMillis();
        s.seen[role(role)] = now;
        boolean[] on = new boolean[2];
        for (int i = 0; i < 2; i++) on[i] = !s.left[i] && s.seen[i] > 0 && now - s.seen[i] <= ONLINE_MS;
        // Each phone's clock is server time minus its offset, so A's clock minus B's is offsetB - offsetA.
        Long diff = s.offset[0] != null && s.offset[1] != null ? s.offset[1] - s.offset[0] : null;
        JSONObject h = heat(heatId);
        return o("a_online", on[0], "b_online", on[1], "diff_ms", diff,
                "start_ts", h.has("start_ts") ? h.optLong("start_ts") : null, "server_time", now);
    }

    private JSONObject start(int heatId, long startTs) throws Exception {
        JSONObject h = heat(heatId);
        h.put("start_ts", startTs);
        if (h.optInt("status") < 2) h.put("status", 2);
        return o("ok", true);
    }

    private JSONObject leave(int heatId, String role) throws Exception {
        session(heatId).left[role(role)] = true;
        return o("ok", true);
    }

    private JSONObject video(int heatId, String kind, byte[] body) throws Exception {
        heat(heatId);
        if (body.length == 0) throw new Fail(400, "录像为空");
        String k = kind == null ? "" : kind.replaceAll("[^A-Za-z0-9]", "");
        File f = new File(uploads, "heat" + heatId + "-" + k + "-" + System.currentTimeMillis() + ".mp4");
        Files.createDirectories(uploads.toPath());
        Files.write(f.toPath(), body);
        return o("ok", true, "file", f.getName(), "size", body.length);
    }

    // ---------------- knockout matches ----------------

    /** Undecided matches with both players set, of the events the judge is assigned to. */
    private List<JSONObject> myMatches(String user) throws Exception {
        Set<Integer> evs = new LinkedHashSet<>();
        for (JSONObject j : where(judges, "username", user))
            evs.add(j.has("event_id") ? j.optInt("event_id") : heat(j.optInt("heat_id")).optInt("event_id"));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject m : all(matches)) {
            if (!evs.contains(m.optInt("event_id")) || m.optInt("winner_id") > 0
                    || m.optInt("athlete_a") == 0 || m.optInt("athlete_b") == 0) continue;
            JSONObject e = event(m.optInt("event_id"));
            l.add(o("id", m.optInt("id"), "round_name", m.optString("round_name"), "seq", m.optInt("seq"),
                    "event_name", e.optString("name"), "gender", e.optString("gender"),
                    "athlete_a", m.optInt("athlete_a"), "athlete_b", m.optInt("athlete_b"),
                    "a_name", athlete(m.optInt("athlete_a")).optString("name"),
                    "b_name", athlete(m.optInt("athlete_b")).optString("name"),
                    "score_a", m.optString("score_a", ""), "score_b", m.optString("score_b", "")));
        }
        return l;
    }

    /** Records scores and the winner, who fills the first free side of the next round's match. */
    private JSONObject saveMatch(int id, JSONObject b) throws Exception {
        JSONObject m = find(matches, "id", id, "对阵不存在");
        if (m.optInt("winner_id") > 0) throw new Fail(400, "该场已录入结果");
        int w = b.optInt("winnerId");
        if (w == 0 || (w != m.optInt("athlete_a") && w != m.optInt("athlete_b"))) throw new Fail(400, "胜者不是本场选手");
        m.put("score_a", b.optString("scoreA")).put("score_b", b.optString("scoreB")).put("winner_id", w);
        if (m.optInt("next") > 0) {
            JSONObject n = find(matches, "id", m.optInt("next"), "对阵不存在");
            n.put(n.optInt("athlete_a") == 0 ? "athlete_a" : "athlete_b", w);
        }
        return o("ok", true);
    }
}
