/*
 * Stored base for users, holding only the login.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

abstract class XdBaseUser : XdEntity() {
    var login = ""

    companion object : XdEntityType<XdBaseUser>(XdBaseUser::class.java)
}
