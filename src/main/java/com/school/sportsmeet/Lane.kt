package com.school.sportsmeet

// --- 数据模型 ---

data class Lane(
    val laneNo: Int,                 // 道次号
    val athleteId: Int?,             // 人员ID
    val athleteName: String,         // 姓名
    val gender: String,              // 性别
    val bibNo: String,               // 号码布编号
    val collegeName: String,         // 学院名称
    val checkinStatus: Int,          // 签到状态
    val score: String,               // 成绩
    val rankNo: Int                  // 名次
)
