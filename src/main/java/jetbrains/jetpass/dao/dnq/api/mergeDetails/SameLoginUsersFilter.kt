/*
 * Query filter clause for XdBaseUser that keeps only users whose login equals the given username,
 * via FilteringContext.eq.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.FilteringContext

internal class SameLoginUsersFilter(private val username: String)
    : (FilteringContext, XdBaseUser) -> Unit {

    override fun invoke(ctx: FilteringContext, instance: XdBaseUser) {
        ctx.eq(instance.login, username)
    }
}
