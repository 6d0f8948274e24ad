/*
 * One scheduled heat of an event, with its round, timing, group code and status.
 */
package com.school.sportsmeet

data class ScheduleItem(
    val id: Int, val eventName: String, val gender: String, val category: String,
    val round: String, val heatNo: Int, val date: String, val time: String,
    val groupCode: String, val status: Int
)
