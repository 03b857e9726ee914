/*
 * Stored user found by one or more attempts. uuid reads through to the user, so the user must be
 * set first. ownCredentials marks the results' owner.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery

class XdAuthFoundUser : XdEntity() {
    lateinit var user: XdUser
    val uuid get() = user.uuid
    val attempts = XdMutableQuery<XdAuthAttempt>()
    var ownCredentials = false

    companion object : XdEntityType<XdAuthFoundUser>(XdAuthFoundUser::class.java)
}
