/*
 * Five totals for the meet: events, athletes, heats, results and registrations.
 */
package com.school.sportsmeet

data class Stats(val events: Int, val athletes: Int, val heats: Int, val results: Int, val registrations: Int)
