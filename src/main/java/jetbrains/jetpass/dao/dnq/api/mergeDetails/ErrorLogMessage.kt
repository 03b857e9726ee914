/*
 * Builds an error log line lazily, prefixing the current user id; the inner message is evaluated
 * only on invoke.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

internal class ErrorLogMessage(private val currentUserId: String
                               , private val message: () -> String) : () -> String {

    override fun invoke(): String = "Merge details for $currentUserId: ${message()}"
}
