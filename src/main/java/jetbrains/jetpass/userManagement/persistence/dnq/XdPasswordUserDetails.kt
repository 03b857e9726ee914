/*
 * Stored credentials of one user in one module, with a hash and salt that the core module checks.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.UUID
import jetbrains.jetpass.auth.module.dnq.XdAuthModule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

abstract class XdPasswordUserDetails : XdEntity() {
    /**
     * Random at creation; wrappers expose it as the details id.
     */
    val uuid = UUID.randomUUID().toString()
    lateinit var authModule: XdAuthModule
    lateinit var user: XdUser
    /**
     * Null until setSHAPassword runs, so it never equals a computed hash.
     */
    var passwordHash: String? = null
    var salt = ""
    /**
     * The merge test expects this to be set when core credentials are created for a different
     * target user.
     */
    var passwordChangeRequired = false

    fun setSHAPassword(hash: String, salt: String) {
        passwordHash = hash
        this.salt = salt
    }

    companion object : XdEntityType<XdPasswordUserDetails>(XdPasswordUserDetails::class.java)
}
