/*
 * Pairs a category name with its count, as listed in Dashboard.
 */
package com.school.sportsmeet

data class CategoryCount(val category: String, val cnt: Int)
