/*
 * Defines a stored entity type that holds an optional email contact.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdProfile : XdEntity() {
    var email: XdEmailContact? = null

    /**
     * The companion is the query over all stored XdProfile entities, and new() builds instances
     * through the no-argument constructor.
     */
    companion object : XdEntityType<XdProfile>(XdProfile::class.java)
}
