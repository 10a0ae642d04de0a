/*
 * Lists the feed catalogs, each with a label for display.
 */
package dev.hockey.test

enum class FeedCatalog(val label: String) {
    ONHOCKEY("OnHockey"),
    SPORTSURGE("Sportsurge")
}
