/*
 * One event with its unit, round type, registration count and heat count.
 */
package com.school.sportsmeet

data class SportEvent(
    val id: Int, val name: String, val category: String, val gender: String,
    val unit: String, val roundType: String, val regCount: Int, val heatCount: Int
)
