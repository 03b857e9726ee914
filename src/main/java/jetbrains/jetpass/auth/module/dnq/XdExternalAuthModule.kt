/*
 * Hands the password check to a sign-in service, then links the returned account to what is
 * stored. It first looks for this module's login details with the same login. Failing that, it
 * looks for a user whose profile email equals the account's email.
 */
package jetbrains.jetpass.auth.module.dnq

import external.signin.SignInService
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query

class XdExternalAuthModule : XdAuthModule() {
    /**
     * Must be set before authenticate runs, as the test does when it creates the module.
     */
    lateinit var service: SignInService

    override fun authenticate(credentials: UsernamePasswordCredentials, daoContainer: JetPassDAOContainer): TransientAuthAttempt? {
        // A null account from the service means these credentials are not accepted here.
        val account = service.signIn(credentials.username, credentials.password) ?: return null
        val persisted = XdLoginUserDetails.filter { it.authModule eq this@XdExternalAuthModule; it.login eq account.login }
            .asSequence().firstOrNull()
        // A similar user is only searched when no stored details exist, so at most one of the two
        // links is non-null.
        val similar = if (persisted != null) null else XdUser
            .query(XdUser::profile matches (XdProfile::email matches (XdEmailContact::email eq account.email)))
            .asSequence().firstOrNull()
        // deserialize rebuilds the external details from login and email, so a non-empty login
        // makes them login details bound to this module.
        return TransientAuthAttempt(
            this,
            deserialize(account.login + "\n" + account.email),
            persisted?.let(daoContainer.jetPassUserDetailsDAO::wrapEntity),
            similar?.let(daoContainer.jetPassUserDAO::wrapEntity)
        )
    }

    companion object : XdEntityType<XdExternalAuthModule>(XdExternalAuthModule::class.java)
}
