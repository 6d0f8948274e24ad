/*
 * Bundles a heat's info with its lanes and an optional start timestamp.
 */
package com.school.sportsmeet

data class HeatDetail(val heat: HeatInfo, val lanes: List<Lane>, val startTs: Long?)
