/*
 * Two-step contract. authenticate records what a username and password match for a target user.
 * merge then takes ids from those results: FoundUser ids, and the keys of noUserAttempts.
 */
package jetbrains.jetpass.dao.api.userDetails

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults

interface MergeDetailsHandler {
    fun authenticate(currentUser: User, targetUserId: String, username: String, password: String): HierarchicalAuthResults

    fun merge(
        currentUser: User,
        targetUserId: String,
        foundUserIds: Iterable<String>,
        noUserAttemptIds: Iterable<String>,
        shouldCreateCoreDetails: Boolean
    ): User
}
