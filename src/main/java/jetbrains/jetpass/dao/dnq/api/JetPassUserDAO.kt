/*
 * Maps stored users to User wrappers and merges users into one that stays.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.pojo.api.authority.UserImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

@Suppress("UNUSED_PARAMETER")
class JetPassUserDAO {
    /**
     * Throws ItemNotFoundException for an unknown uuid instead of returning null.
     */
    fun resolve(id: String, readonly: Boolean): XdBaseUser =
        XdUser.resolve(id) ?: throw ItemNotFoundException(User::class.java.simpleName, id)

    /**
     * The wrapper is a data class, so two wraps of the same user compare equal.
     */
    fun wrapEntity(xdUser: XdUser): User = UserImpl(xdUser.uuid, xdUser.login)

    fun merge(userToStay: User, users: List<User>, vararg options: Any?) {
        val xdUserToStay = resolve(userToStay.id, readonly = false) as XdUser
        // Each absorbed user must still exist; its password details move to the staying user
        // before it is deleted.
        users.map { resolve(it.id, readonly = false) as XdUser }.forEach { xdUser ->
            XdPasswordUserDetails.filter { it.user eq xdUser }.asSequence().forEach { it.user = xdUserToStay }
            // Keeps the absorbed user's uuid pointing at the staying user once the old entity is
            // gone.
            XdHistoryUUID.new {
                oldUUID = xdUser.uuid
                newUser = xdUserToStay
            }
            xdUser.delete()
        }
    }
}
