/*
 * Holds one heat's ids, event labels, round, heat number and group, status code, and athlete and
 * result counts.
 */
package com.school.sportsmeet

data class HeatInfo(
    val id: Int,
    val eventId: Int,
    val eventName: String,
    val category: String,
    val gender: String,
    val unit: String,
    val round: String,
    val heatNo: Int,
    val groupCode: String,
    val status: Int,
    val athleteCount: Int,
    val resultCount: Int,
)
