/*
 * Boots the Spring context, stores two users with core login details, then lets the first take
 * over the second through the merge handler. The users are created and committed before
 * authenticate runs. authenticate comes before merge, and the context is closed at the end.
 */
package jetbrains.jetpass.example

import jetbrains.jetpass.auth.module.core.api.LoginUserDetailsImpl
import jetbrains.jetpass.dao.api.userDetails.MergeDetailsHandler
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import kotlinx.dnq.transactional
import org.springframework.context.annotation.AnnotationConfigApplicationContext

fun main() {
    val context = AnnotationConfigApplicationContext("jetbrains.jetpass")
    val handler = context.getBean("mergeDetailsHandler", MergeDetailsHandler::class.java)
    val daoContainer = context.getBean("daoContainer", JetPassDAOContainer::class.java)

    // Both users are created in one transaction, and the resulting list of two wrappers is
    // destructured.
    val (alice, bob) = transactional {
        listOf("alice", "bob").map { name ->
            val xdUser = XdUser.new { login = name }
            val salt = PasswordHashier.generateSaltDefault()
            val details = LoginUserDetailsImpl().also { it.login = name }
            daoContainer.jetPassUserDetailsDAO.persist(details, xdUser)
                .setSHAPassword(PasswordHashier.hash("$name-password", salt, false), salt)
            daoContainer.jetPassUserDAO.wrapEntity(xdUser)
        }
    }

    // Alice authenticates with bob's credentials and names herself as target, so bob turns up as a
    // found user.
    val results = handler.authenticate(alice, alice.id, bob.login, "bob-password")
    println("Found users: ${results.foundUsers}")
    // Passing the found ids merges bob into alice; no attempt ids and no new core details are
    // requested.
    val merged = handler.merge(alice, alice.id, results.foundUsers.map { it.id }, emptyList(), false)
    println("Merged user: $merged")
    context.close()
}
