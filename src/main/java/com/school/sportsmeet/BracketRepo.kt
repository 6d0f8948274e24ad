/*
 * Fetches the current user's pending knockout matches as JSON and maps each list entry into a
 * Match, and posts a match's scores and winner back by id; the two calls share no state.
 */
package com.school.sportsmeet

import org.json.JSONObject

/** 淘汰赛对阵（A vs B）的移动端查询与录分。 */
object BracketRepo {
    data class Match(val id: Int, val roundName: String, val seq: Int, val eventName: String,
                     val gender: String, val athleteA: Int, val athleteB: Int,
                     val aName: String, val bName: String, val scoreA: String, val scoreB: String)

    /** 当前用户待判的对阵；无列表时返回空。 */
    fun pending(): List<Match> {
        val j = ApiClient.get("/api/sports/mobile/my-matches")
        /**
         * A response without a list array yields an empty list rather than an error.
         */
        val a = j.optJSONArray("list") ?: return emptyList()
        val out = mutableListOf<Match>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            // Missing ids become 0, missing names fall back to fixed defaults, and missing scores
            // become empty strings.
            out += Match(
                o.optInt("id"), o.optString("round_name"), o.optInt("seq"),
                o.optString("event_name"), o.optString("gender"),
                o.optInt("athlete_a"), o.optInt("athlete_b"),
                o.optString("a_name", "甲"), o.optString("b_name", "乙"),
                o.optString("score_a", ""), o.optString("score_b", ""))
        }
        return out
    }

    /** 提交一场对阵的比分与胜者。 */
    fun save(matchId: Int, scoreA: String, scoreB: String, winnerId: Int) {
        // The match id goes in the path; the body carries both scores and winnerId.
        ApiClient.post("/api/sports/mobile/match/$matchId",
            JSONObject().put("scoreA", scoreA).put("scoreB", scoreB).put("winnerId", winnerId))
    }
}
