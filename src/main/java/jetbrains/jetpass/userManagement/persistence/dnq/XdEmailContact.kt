/*
 * Stored email address, referenced from both email details and profiles.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdEmailContact : XdEntity() {
    var email = ""

    companion object : XdEntityType<XdEmailContact>(XdEmailContact::class.java)
}
