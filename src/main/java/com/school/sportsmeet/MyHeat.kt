package com.school.sportsmeet

/** 我的编组（轮次） */
data class MyHeat(
    val heatId: Int,
    val eventId: Int,
    val eventName: String,       // 项目名称
    val gender: String,          // 性别
    val category: String,        // 类别
    val unit: String,            // 组别
    val round: String,           // 轮次
    val heatNo: Int,             // 编组号
    val groupCode: String,       // 编组编码
    val status: Int,             // 状态
    val date: String,            // 日期
    val time: String,            // 时间
    val judgeRole: String,       // 我在此编组的角色
    val athleteCount: Int = 0,   // 运动员数量
    val checkedCount: Int = 0    // 已检录数量
)
