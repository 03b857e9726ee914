/*
 * Checks a username and password against the login handler's auth modules on behalf of the current
 * user, all inside one DAO transaction. The current and target users are resolved first. The
 * credentials are then tried, and failed attempts are dropped. The successful attempts go through
 * the handler's persistAuthResults and then getHierarchicalResults, which produces the returned
 * value. A missing user ends in ItemNotFoundException, and a read-only transaction ends in
 * AuthenticationException.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

internal class AuthenticateOnBehalfTransaction(
    private val handler: JetPassMergeDetailsHandler,
    private val currentUser: User,
    private val targetUserId: String,
    private val username: String,
    private val password: String
) : () -> HierarchicalAuthResults {
    override fun invoke(): HierarchicalAuthResults =
        handler.daoContainer.daoTransaction {
            // A missing current user is logged at error level before the exception is thrown,
            // because also runs its block first.
            val xdCurrentUser = XdUser.resolve(currentUser.id)
                ?: throw ItemNotFoundException(XdUser::class.java.simpleName, currentUser.id)
                    .also { JetPassMergeDetailsHandler.logger.error { "Current user with id=${currentUser.id} is not found" } }

            // When the ids match, the resolved entity is reused and only one lookup happens; for
            // example, id u1 with target u1 gives the same XdUser for both.
            val xdTargetUser = when (currentUser.id) {
                targetUserId -> xdCurrentUser
                else -> XdUser.resolve(targetUserId)
                    ?: throw ItemNotFoundException(XdUser::class.java.simpleName, targetUserId)
                        .also { JetPassMergeDetailsHandler.logger.error { "Target user with id=$targetUserId is not found" } }
            }

            // Read before the try so the catch block can name the user in its exception.
            val currentUserLogin = xdCurrentUser.login

            try {
                val credentials = UsernamePasswordCredentials(username, password, LoginContext.Basic())

                // Each module's result is a Try, and failures are silently discarded, so if every
                // module fails the list is empty.
                val authAttempts = handler.loginHandler.tryAuthenticate(credentials)
                    .filterIsInstance<Try.Success<TransientAuthAttempt>>()
                    .map { it.get() }

                handler.persistAuthResults(xdCurrentUser, xdTargetUser, authAttempts, credentials)
                    .apply {
                        JetPassMergeDetailsHandler.logger.info {
                            "User ${xdCurrentUser.login} was authenticated on behalf of " +
                                    "$username in ${attempts.size()} auth modules: ${attempts.asSequence().map { it.authSettings.name }.joinToString()}"
                        }
                    }
                    .run { handler.getHierarchicalResults(this) }

            } catch (ex: ReadonlyTransactionException) {
                // Persisting needs a writable transaction; a read-only one is reported with the
                // current login and the original cause.
                throw AuthenticationException.cantCreateLoginResultsReadonly(currentUserLogin, ex)
            }
        }
}
