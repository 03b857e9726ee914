/*
 * Folds login and exception pairs into one multi-line log text.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.dao.api.DataAccessException

private class UserResolutionFailuresMessage(private val resolutionFailures: List<Pair<String, DataAccessException>>) : () -> String {
    /**
     * Output is a fixed header, then one line per pair, such as Attempt [bob]: message. An empty
     * list yields only the header, and a null message prints as null.
     */
    override fun invoke() = resolutionFailures.fold(StringBuilder("User resolution for the next auth attempts ended up with error:\n")) { sb, (login, resolutionFailure) ->
        sb.append("Attempt [$login]: ${resolutionFailure.message}\n")
    }.toString()
}
