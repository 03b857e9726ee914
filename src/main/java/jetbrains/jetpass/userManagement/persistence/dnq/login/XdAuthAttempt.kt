/*
 * One module's stored outcome within a merge authentication: the module, the serialized external
 * details, and a link to stored details or to a similar user. At most one link is set. An attempt
 * with both links null is a no-user attempt.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import java.util.UUID
import jetbrains.jetpass.auth.module.dnq.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdAuthAttempt : XdEntity() {
    val uuid = UUID.randomUUID().toString()
    lateinit var authSettings: XdAuthModule
    /**
     * Holds the two-line form written by XdAuthModule.serialize, which the module in authSettings
     * reads back.
     */
    var serializedDetails = ""
    var persistedDetails: XdPasswordUserDetails? = null
    var similarUser: XdUser? = null

    companion object : XdEntityType<XdAuthAttempt>(XdAuthAttempt::class.java) {
        /**
         * Creates the attempt with every field set at once.
         */
        fun new(module: XdAuthModule, serializedDetails: String, persistedDetails: XdPasswordUserDetails?, similarUser: XdUser?) =
            new {
                this.authSettings = module
                this.serializedDetails = serializedDetails
                this.persistedDetails = persistedDetails
                this.similarUser = similarUser
            }
    }
}
