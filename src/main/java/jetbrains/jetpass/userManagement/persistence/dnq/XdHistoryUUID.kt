/*
 * Records that an old user uuid now belongs to another user; written when a user is merged away.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdHistoryUUID : XdEntity() {
    var oldUUID = ""
    lateinit var newUser: XdUser

    companion object : XdEntityType<XdHistoryUUID>(XdHistoryUUID::class.java)
}
