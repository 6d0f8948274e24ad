package com.school.sportsmeet

/**
 * Holds one dashboard view; only meet may be null.
 */
data class Dashboard(val meet: Meet?, val stats: Stats, val categories: List<CategoryCount>,
                     val schedule: List<ScheduleItem>, val announcements: List<Announcement>)
