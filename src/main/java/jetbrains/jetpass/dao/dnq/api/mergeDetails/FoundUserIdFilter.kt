/*
 * Predicate keeping found users whose uuid appears in the given ids; each call scans the Iterable
 * with contains.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthFoundUser

internal class FoundUserIdFilter(private val foundUserIds: Iterable<String>) : (XdAuthFoundUser) -> Boolean {

    override fun invoke(user: XdAuthFoundUser) = foundUserIds.contains(user.uuid)
}
