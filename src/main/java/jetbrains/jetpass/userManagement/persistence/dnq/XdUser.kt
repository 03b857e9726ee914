/*
 * Stored user whose uuid serves as its public id, with an optional profile and lookups by uuid and
 * by owned auth results.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.UUID
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthResults
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

class XdUser : XdBaseUser() {
    val uuid = UUID.randomUUID().toString()
    var profile: XdProfile? = null
    /**
     * Queried on each access; null when the user owns no results.
     */
    val tryAuthResults get() = XdAuthResults.filter { it.owner eq this@XdUser }.asSequence().firstOrNull()

    companion object : XdEntityType<XdUser>(XdUser::class.java) {
        // Null for an unknown uuid.
        fun resolve(id: String) = filter { it.uuid eq id }.asSequence().firstOrNull()
    }
}
