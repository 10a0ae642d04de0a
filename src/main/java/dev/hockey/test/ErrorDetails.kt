/*
 * Reduces exception chains to short text for logging. describe unwraps executor and future
 * wrappers, records at most four exceptions with their messages, and passes the joined text
 * through clean. clean cuts URLs down to scheme and host and blanks header and credential values.
 */
package dev.hockey.test

import java.net.URI
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException

/** Turns wrapped exception chains into bounded, log-safe field values. */
object ErrorDetails {
    // URL query strings, fragments, and credentials can contain request-specific secrets.
    private val urlPattern = Regex("""https?://[^\s<>\"']+""", RegexOption.IGNORE_CASE)
    private val secretPattern = Regex("""(?i)(token|signature|password|secret|api[_-]?key)\s*[:=]\s*[^\s,;]+""")
    private val headerPattern = Regex("""(?i)(authorization|set-cookie|cookie)\s*[:=][^\r\n]*""")

    /** Remove request-specific URL components and common credential-bearing fields. */
    fun clean(text: String): String = text
        .replace(urlPattern) { match ->
            runCatching {
                // Path, query and fragment are dropped, and a URL that URI cannot parse becomes
                // "[URL removed]".
                val uri = URI(match.value)
                "${uri.scheme}://${uri.host}/…"
            }.getOrDefault("[URL removed]")
        }
        .replace(headerPattern, "$1: [removed]")
        .replace(secretPattern, "$1=[removed]")
        .take(1800)

    fun describe(error: Throwable): String {
        var root = error
        // Executor and future wrappers are skipped so the first line names the underlying failure.
        while ((root is ExecutionException || root is CompletionException) && root.cause != null) {
            root = root.cause!!
        }
        val lines = ArrayList<String>(5)
        var current: Throwable? = root
        repeat(4) {
            val throwable = current ?: return@repeat
            lines += "${throwable.javaClass.simpleName}: ${throwable.message ?: "No additional detail"}"
            // A throwable that is its own cause ends the walk.
            current = throwable.cause?.takeIf { it !== throwable }
        }
        return clean(lines.joinToString("\nCaused by: "))
    }
}
