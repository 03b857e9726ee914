/*
 * Stored copy of a login context, kept with the auth results.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.jetpass.api.authority.module.LoginContext
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdLoginContext : XdEntity() {
    var address: String? = null
    var userAgent: String? = null
    var clientServiceId: String? = null
    /**
     * Epoch milliseconds as given by the source context; zero until copied.
     */
    var accessTime = 0L

    companion object : XdEntityType<XdLoginContext>(XdLoginContext::class.java) {
        /**
         * Copies every field, nulls included, so the stored context matches the source.
         */
        fun new(loginContext: LoginContext) = new {
            address = loginContext.address
            userAgent = loginContext.userAgent
            clientServiceId = loginContext.clientServiceId
            accessTime = loginContext.accessTime
        }
    }
}
