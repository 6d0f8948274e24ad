/*
 * Reads the meet's data from the mobile endpoints as JSON and maps each answer into the data
 * classes the screens show, and posts check-ins, results, field attempts, timing-session changes
 * and clips back. Holds no state of its own; every call is one request through ApiClient.
 */
package com.school.sportsmeet

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/** 运动会移动端的查询、检录、成绩录入与双机计时。 */
object Repo {
    /**
     * Every endpoint below sits under this prefix, which ApiClient appends to the saved server
     * address.
     */
    private const val BASE = "/api/sports/mobile"

    /** 计时会话：起点 A、终点 B 是否在线，两机时间差，已上报的发令时间。 */
    data class SessionInfo(val aOnline: Boolean, val bOnline: Boolean, val diffMs: Long?, val startTs: Long?)

    // A missing array yields an empty list rather than an error.
    private fun objs(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    /**
     * Most list endpoints wrap their rows in a list array; when it is absent the result is empty.
     */
    private fun list(j: JSONObject) = objs(j.optJSONArray("list"))

    /**
     * Query values such as group codes, categories and roles are form-encoded, so non-ASCII text
     * and spaces survive in the URL.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * optLong alone would turn a JSON null into 0; isNull is also true for a missing key, so both
     * cases give null.
     */
    private fun JSONObject.longOrNull(k: String): Long? = if (isNull(k)) null else optLong(k)

    /**
     * Absent fields read as 0 or an empty string through the opt getters instead of failing the
     * whole list.
     */
    private fun event(o: JSONObject) = SportEvent(
        o.optInt("id"), o.optString("name"), o.optString("category"), o.optString("gender"),
        o.optString("unit"), o.optString("round_type"), o.optInt("reg_count"), o.optInt("heat_count"))

    private fun heat(o: JSONObject) = HeatInfo(
        o.optInt("id"), o.optInt("event_id"), o.optString("event_name"), o.optString("category"),
        o.optString("gender"), o.optString("unit"), o.optString("round"), o.optInt("heat_no"),
        o.optString("group_code"), o.optInt("status"), o.optInt("athlete_count"), o.optInt("result_count"))

    private fun detail(j: JSONObject): HeatDetail {
        // A lane with no athlete has a null athlete_id.
        val lanes = objs(j.optJSONArray("lanes")).map {
            // lane_no and rank_no read as 0 when absent; score stays empty for a lane with no
            // result.
            Lane(it.optInt("lane_no"), if (it.isNull("athlete_id")) null else it.optInt("athlete_id"),
                it.optString("athlete_name"), it.optString("gender"), it.optString("bib_no"),
                it.optString("college_name"), it.optInt("checkin_status"), it.optString("score", ""),
                it.optInt("rank_no"))
        }
        // A reply without a heat object still yields a HeatDetail, whose heat has id 0 and empty
        // texts; start_ts is null when the server sends none.
        return HeatDetail(heat(j.optJSONObject("heat") ?: JSONObject()), lanes, j.longOrNull("start_ts"))
    }

    /** 首页：运动会、统计、分类、待进行赛程与公告；未配置运动会时 meet 为 null。 */
    fun dashboard(): Dashboard {
        val j = ApiClient.get("$BASE/dashboard")
        // meet may be absent, and then the Dashboard's meet is null rather than an error.
        val m = j.optJSONObject("meet")
        // Missing stats give all-zero counts.
        val s = j.optJSONObject("stats") ?: JSONObject()
        return Dashboard(
            m?.let { Meet(it.optInt("id"), it.optString("name"), it.optString("year"),
                it.optString("start_date"), it.optString("end_date"), it.optInt("status")) },
            Stats(s.optInt("events"), s.optInt("athletes"), s.optInt("heats"), s.optInt("results"),
                s.optInt("registrations")),
            objs(j.optJSONArray("categories"))
                .map { CategoryCount(it.optString("category"), it.optInt("cnt")) },
            objs(j.optJSONArray("schedule")).map {
                ScheduleItem(it.optInt("id"), it.optString("event_name"), it.optString("gender"),
                    it.optString("category"), it.optString("round"), it.optInt("heat_no"),
                    it.optString("date"), it.optString("time"), it.optString("group_code"), it.optInt("status"))
            },
            objs(j.optJSONArray("announcements")).map {
                // Fields are passed by position, so the order must match Announcement's
                // constructor: type, title, content, time.
                Announcement(it.optString("type"), it.optString("title"), it.optString("content"), it.optString("time"))
            })
    }

    /** 分配给当前用户的组次及应到、实到人数。 */
    fun myHeats(): List<MyHeat> = list(ApiClient.get("$BASE/my-heats")).map {
        MyHeat(it.optInt("id"), it.optInt("event_id"), it.optString("event_name"), it.optString("gender"),
            it.optString("category"), it.optString("unit"), it.optString("round"), it.optInt("heat_no"),
            it.optString("group_code"), it.optInt("status"), it.optString("date"), it.optString("time"),
            it.optString("judge_role"), it.optInt("athlete_count"), it.optInt("checked_count"))
    }

    /** 全部项目。 */
    fun events(): List<SportEvent> = list(ApiClient.get("$BASE/events")).map { event(it) }

    /** 当前用户有组次分配的项目。 */
    fun myEvents(): List<SportEvent> = list(ApiClient.get("$BASE/my-events")).map { event(it) }

    /** 一个项目的全部组次。 */
    fun heats(eventId: Int): List<HeatInfo> = list(ApiClient.get("$BASE/heats?eventId=$eventId")).map { heat(it) }

    /** 按组次码取组次名册。 */
    fun groupCard(code: String): HeatDetail = detail(ApiClient.get("$BASE/group-card?code=${enc(code)}"))

    /** 按组次 id 取组次名册。 */
    fun heatDetail(heatId: Int): HeatDetail = detail(ApiClient.get("$BASE/heat/$heatId"))

    /** 为一名运动员签到。 */
    fun checkin(heatId: Int, athleteId: Int) {
        // The reply body is not read; a refusal from the server arrives as an ApiException thrown
        // by ApiClient.post.
        ApiClient.post("$BASE/checkin", JSONObject().put("heatId", heatId).put("athleteId", athleteId))
    }

    /** 成绩及名次；category 为 null 时取全部。 */
    fun results(category: String?): List<ResultRow> =
        list(ApiClient.get("$BASE/results" + (category?.let { "?category=${enc(it)}" } ?: ""))).map {
            // With category null no query string is added; otherwise results("田赛") requests
            // /results?category= followed by the encoded name.
            ResultRow(it.optString("event_name"), it.optString("gender"), it.optString("unit"),
                it.optString("category"), it.optString("athlete_name"), it.optString("college_name"),
                it.optString("score"), it.optInt("rank_no"))
        }

    /** 项目中报名已审核通过的运动员。 */
    fun approvedAthletes(eventId: Int): List<Athlete> = list(ApiClient.get("$BASE/athletes?eventId=$eventId")).map {
        Athlete(it.optInt("id"), it.optString("name"), it.optString("bib"), it.optString("college"), it.optString("gender"))
    }

    /** 项目的组次 id；项目尚无组次时由服务器按给定运动员创建。 */
    fun ensureHeat(eventId: Int, athletes: List<Athlete>): Int {
        // The ids are sent in the given order as a JSON array of ints.
        val ids = JSONArray()
        athletes.forEach { ids.put(it.id) }
        // heat_id reads as 0 if the reply lacks it, and callers would receive that 0 as the heat
        // id.
        return ApiClient.post("$BASE/ensure-heat", JSONObject().put("eventId", eventId).put("athleteIds", ids)).optInt("heat_id")
    }

    /** 田赛各次试跳（掷）：athlete_id、attempt_no、score、foul(0/1)。 */
    fun fieldAttempts(eventId: Int): JSONArray =
        ApiClient.get("$BASE/field-attempts?eventId=$eventId").optJSONArray("list") ?: JSONArray()

    /** 保存一次试跳（掷）；服务器取最好成绩为最终成绩。 */
    fun saveFieldAttempt(eventId: Int, athleteId: Int, attemptNo: Int, score: String, foul: Boolean, heatId: Int) {
        // foul is sent as a JSON boolean and score as the typed text, unparsed.
        ApiClient.post("$BASE/field-attempt", JSONObject().put("eventId", eventId).put("athleteId", athleteId)
            .put("attemptNo", attemptNo).put("score", score).put("foul", foul).put("heatId", heatId))
    }

    /** 保存一条成绩；athleteId 为 null 时由服务器按道次找运动员。 */
    fun saveResult(heatId: Int, eventId: Int, laneNo: Int, athleteId: Int?, score: String, judge: String) {
        // A null athleteId is sent as JSON null, because putting a plain null would remove the key
        // from the object instead.
        ApiClient.post("$BASE/result", JSONObject().put("heatId", heatId).put("eventId", eventId).put("laneNo", laneNo)
            .put("athleteId", athleteId ?: JSONObject.NULL).put("score", score).put("judge", judge))
    }

    /** 由计量单位判断成绩口径：time、distance、score、match，其余为 count。 */
    fun metricOf(unit: String?): String {
        // Trimmed and lower-cased first, so " S " becomes s and maps to time; a null unit becomes
        // empty and falls through to count.
        val u = (unit ?: "").trim().lowercase()
        return when {
            // 比分 contains 分, so match is checked before score.
            u.contains("比分") -> "match"
            u.contains("秒") || u == "s" -> "time"
            u.contains("米") || u == "m" -> "distance"
            // Reached only after the match, time and distance checks, so a unit containing 分 but
            // neither 秒 nor 米 is score.
            u.contains("分") -> "score"
            else -> "count"
        }
    }

    /** 服务器当前时间（毫秒）。 */
    fun serverTime(): Long = ApiClient.get("$BASE/time").optLong("server_time")

    /** 以角色 A（起点）或 B（终点）加入组次计时，offset 为本机与服务器的偏差。 */
    fun join(heatId: Int, role: String, offset: Long) {
        // Role and offset are sent as given; nothing here checks that role is A or B.
        ApiClient.post("$BASE/timing/join", JSONObject().put("heatId", heatId).put("role", role).put("offset", offset))
    }

    /** 轮询计时会话；每次轮询也向服务器表明本机在线。 */
    fun session(heatId: Int, role: String): SessionInfo {
        // The role is URL-encoded like the other query values.
        val j = ApiClient.get("$BASE/timing/session?heatId=$heatId&role=${enc(role)}")
        // diff_ms and start_ts come back null when the server has no value, so callers can tell
        // that case from 0.
        return SessionInfo(j.optBoolean("a_online"), j.optBoolean("b_online"), j.longOrNull("diff_ms"), j.longOrNull("start_ts"))
    }

    /** 上报发令时间 T0（服务器时间）。 */
    fun postStart(heatId: Int, startTs: Long) {
        // startTs is posted as given, in milliseconds; the reply is not read.
        ApiClient.post("$BASE/timing/start", JSONObject().put("heatId", heatId).put("startTs", startTs))
    }

    /** 本机离开组次计时。 */
    fun leave(heatId: Int, role: String) {
        // A refusal throws ApiException like every other call here.
        ApiClient.post("$BASE/timing/leave", JSONObject().put("heatId", heatId).put("role", role))
    }

    /** 上传录像（start 起点 / finish 终点）。 */
    fun uploadVideo(heatId: Int, kind: String, file: File, durationMs: Int) {
        // Only kind needs encoding, since heatId and durationMs are numbers; ApiClient.upload
        // streams the body from the file with its length fixed in advance.
        ApiClient.upload("$BASE/video?heatId=$heatId&kind=${enc(kind)}&durationMs=$durationMs", file)
    }
}
