/*
 * Password details identified by a login within their module.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntityType

class XdLoginUserDetails : XdPasswordUserDetails() {
    var login = ""

    companion object : XdEntityType<XdLoginUserDetails>(XdLoginUserDetails::class.java)
}
