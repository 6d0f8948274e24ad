package com.school.sportsmeet

/** 成绩行数据类 */
data class ResultRow(
    val eventName: String,
    val gender: String,
    val unit: String,
    val category: String,
    val athleteName: String,
    val collegeName: String,
    val score: String,
    val rankNo: Int
)
