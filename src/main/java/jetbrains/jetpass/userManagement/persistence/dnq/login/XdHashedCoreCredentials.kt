/*
 * Core credentials a merge may create later, held either as an error id or as a hash with its
 * salt. Each factory sets only one of these, leaving the other null.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdHashedCoreCredentials : XdEntity() {
    var username = ""
    var passwordHash: String? = null
    var salt = ""
    var errorId: String? = null

    companion object : XdEntityType<XdHashedCoreCredentials>(XdHashedCoreCredentials::class.java) {
        fun fromError(username: String, errorId: String) = new {
            this.username = username
            this.errorId = errorId
        }

        fun fromPassword(username: String, passwordHash: String, salt: String) = new {
            this.username = username
            this.passwordHash = passwordHash
            this.salt = salt
        }
    }
}
