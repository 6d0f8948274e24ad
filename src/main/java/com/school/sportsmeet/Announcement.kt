/*
 * One notice of the meet: its type, title, text and the time it was posted, as listed in Dashboard.
 */
package com.school.sportsmeet

data class Announcement(val type: String, val title: String, val content: String, val time: String)
