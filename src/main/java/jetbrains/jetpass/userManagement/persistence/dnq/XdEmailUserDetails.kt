/*
 * Password details identified by an email contact, which must be set before it is read.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntityType

class XdEmailUserDetails : XdPasswordUserDetails() {
    lateinit var email: XdEmailContact

    companion object : XdEntityType<XdEmailUserDetails>(XdEmailUserDetails::class.java)
}
