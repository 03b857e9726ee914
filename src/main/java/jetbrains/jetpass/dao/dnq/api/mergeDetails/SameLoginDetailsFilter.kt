/*
 * Query filter clause for XdLoginUserDetails that keeps only entries whose login equals the given
 * username, applied through FilteringContext.eq.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import kotlinx.dnq.query.FilteringContext

internal class SameLoginDetailsFilter(private val username: String)
    : (FilteringContext, XdLoginUserDetails) -> Unit {

    override fun invoke(ctx: FilteringContext, instance: XdLoginUserDetails) {
        ctx.eq(instance.login, username)
    }
}
