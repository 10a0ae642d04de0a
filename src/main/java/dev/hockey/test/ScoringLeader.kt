package dev.hockey.test

data class ScoringLeader(val name: String, val value: Int)
