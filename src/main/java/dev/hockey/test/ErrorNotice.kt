/*
 * Holds one logged error: an epoch-millisecond time, its source, operation and detail.
 */
package dev.hockey.test

data class ErrorNotice(val time: Long, val source: String, val operation: String, val detail: String)
