/*
 * Lazily builds a log line with the current user's id and the username it is authenticating on
 * behalf of.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.User

private class AuthenticateOnBehalfMessage(private val currentUser: User, private val username: String) : () -> String {
    override fun invoke() =
        "User ${currentUser.id} is trying to authenticate on behalf of $username"
}
