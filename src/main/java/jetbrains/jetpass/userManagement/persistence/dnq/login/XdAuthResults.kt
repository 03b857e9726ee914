/*
 * Stores one merge authentication by an owner for a target user: its attempts, login context,
 * optional core credentials and the users the attempts point to. calculateFoundUsers must run
 * after the attempts are added, since it derives foundUsers from them.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence

class XdAuthResults : XdEntity() {
    lateinit var owner: XdUser
    lateinit var targetUser: XdUser
    val attempts = XdMutableQuery<XdAuthAttempt>()
    lateinit var loginContext: XdLoginContext
    val foundUsers = XdMutableQuery<XdAuthFoundUser>()
    var coreCredentials: XdHashedCoreCredentials? = null
    /**
     * Attempts that point to neither stored details nor a similar user.
     */
    val noUserAttempts get() = attempts.asSequence().filter { it.persistedDetails == null && it.similarUser == null }.toList()

    fun calculateFoundUsers() {
        // The stored details' user takes precedence over the similar user, and attempts with
        // neither fall into a null group that is skipped. For example, attempts to bob's details,
        // to similar carol and to nobody give two found users.
        attempts.asSequence().groupBy { it.persistedDetails?.user ?: it.similarUser }.forEach { (foundUser, userAttempts) ->
            if (foundUser != null) {
                foundUsers.add(XdAuthFoundUser.new {
                    user = foundUser
                    // Inside new, attempts refers to the found user's own list, and owner refers
                    // to these results.
                    attempts.addAll(userAttempts)
                    ownCredentials = foundUser == owner
                })
            }
        }
    }

    companion object : XdEntityType<XdAuthResults>(XdAuthResults::class.java) {
        fun new(owner: XdUser, targetUser: XdUser, attempts: List<XdAuthAttempt>, loginContext: XdLoginContext) =
            new {
                this.owner = owner
                this.targetUser = targetUser
                this.attempts.addAll(attempts)
                this.loginContext = loginContext
            }
    }
}
