/*
 * Lazily describes the users to merge as a list of their ids, such as "[a, b]".
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.User

internal class MergeFoundUsersMessage(private val distinctResolvedUsers: List<User>)
    : () -> String {
    override fun invoke(): String = "Users to merge with the current one: ${distinctResolvedUsers.map { it.id }}"
}
