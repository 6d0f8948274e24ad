package com.school.sportsmeet

// ========== 数据模型 ==========

data class Meet(
    val id: Int,
    val name: String,
    val year: String,
    val startDate: String,
    val endDate: String,
    val status: Int
)
