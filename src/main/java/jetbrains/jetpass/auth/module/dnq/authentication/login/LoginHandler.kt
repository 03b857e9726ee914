/*
 * Runs credentials through every stored module, and later turns a stored attempt into persisted
 * user details. tryAuthenticate gives one result per module. resolve prefers the attempt's
 * existing details, then attaches the external details to a similar user, and otherwise fails.
 */
package jetbrains.jetpass.auth.module.dnq.authentication.login

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.XdAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.login.JetPassAuthAttempt
import kotlinx.dnq.query.asSequence

@Suppress("UNUSED_PARAMETER")
class LoginHandler(private val daoContainer: JetPassDAOContainer) {
    /**
     * The list holds one entry per stored module in query order, so a failure from one module does
     * not stop the others.
     */
    fun tryAuthenticate(credentials: UsernamePasswordCredentials): List<Try<TransientAuthAttempt, AuthenticationException>> =
        XdAuthModule.asSequence().map { module ->
            module.authenticate(credentials, daoContainer)?.let { Try.Success(it) }
                ?: Try.Failure(AuthenticationException("${module.name} does not authenticate ${credentials.username}"))
        }.toList()

    fun resolve(attempt: JetPassAuthAttempt, loginContext: LoginContext, clientService: Any?, createUser: Boolean): Try<UserDetails, DataAccessException> {
        val detailsDAO = daoContainer.jetPassUserDetailsDAO
        // Stored details win unless they were removed after the attempt was made.
        val xdDetails = attempt.xdAttempt.persistedDetails?.takeUnless { it.isRemoved }
            ?: attempt.xdAttempt.similarUser?.takeUnless { it.isRemoved }?.let { detailsDAO.persist(attempt.externalUserDetails, it) }
            ?: return Try.Failure(ItemNotFoundException(UserDetails::class.java.simpleName, attempt.id))
        return Try.Success(detailsDAO.wrapEntity(xdDetails))
    }
}
