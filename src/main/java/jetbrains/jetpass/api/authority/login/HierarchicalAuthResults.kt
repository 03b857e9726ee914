/*
 * Holds what a merge authentication found: the users whose credentials matched, details that no
 * user holds keyed by attempt id, and the error id, if any, for turning the same username and
 * password into core credentials.
 */
package jetbrains.jetpass.api.authority.login

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails

interface HierarchicalAuthResults {
    val foundUsers: List<FoundUser>
    val noUserAttempts: Map<String, UserDetails>
    val coreCredentialsErrorId: String?

    data class FoundUser(val id: String, val user: User, val ownCredentials: Boolean)
}
