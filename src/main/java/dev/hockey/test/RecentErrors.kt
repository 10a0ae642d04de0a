/*
 * Keeps a bounded, newest-first list of error notices, with every member locked on the instance.
 */
package dev.hockey.test

class RecentErrors(
    private val limit: Int = 80,
    initial: List<ErrorNotice> = emptyList()
) {
    /**
     * Starting notices are sorted newest first and cut to the limit, matching the order add keeps.
     */
    private val entries = initial.sortedByDescending { it.time }.take(limit).toMutableList()

    @Synchronized
    fun add(source: String, operation: String, detail: String, time: Long = System.currentTimeMillis()) {
        entries.add(
            0,
            ErrorNotice(
                time,
                ErrorDetails.clean(source).take(100),
                ErrorDetails.clean(operation).take(120),
                ErrorDetails.clean(detail)
            )
        )
        // Drops the oldest entries from the end until the size is within the limit.
        while (entries.size > limit) entries.removeAt(entries.lastIndex)
    }

    @Synchronized
    fun snapshot(): List<ErrorNotice> = entries.toList()

    @Synchronized
    fun clear() = entries.clear()
}
