/*
 * One athlete approved for an event, with bib number, college and gender.
 */
package com.school.sportsmeet

data class Athlete(val id: Int, val name: String, val bib: String, val college: String, val gender: String)
