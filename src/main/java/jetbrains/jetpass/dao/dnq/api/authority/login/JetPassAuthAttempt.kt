/*
 * Wrapper for a stored attempt; its id is the attempt's uuid.
 */
package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthAttempt

class JetPassAuthAttempt(val xdAttempt: XdAuthAttempt, @Suppress("UNUSED_PARAMETER") daoContainer: JetPassDAOContainer) : AuthAttempt {
    override val id = xdAttempt.uuid
    /**
     * Deserialized anew through the attempt's module on each access, so two reads give distinct
     * objects.
     */
    val externalUserDetails get() = xdAttempt.authSettings.deserialize(xdAttempt.serializedDetails)
}
