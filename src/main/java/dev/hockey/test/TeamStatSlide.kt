/*
 * Holds one carousel page: a short label, a headline value and a detail line.
 */
package dev.hockey.test

data class TeamStatSlide(val label: String, val value: String, val detail: String)
