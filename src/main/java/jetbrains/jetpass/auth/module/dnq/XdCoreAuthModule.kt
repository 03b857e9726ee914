/*
 * Checks a username and password against this module's stored password details, matching the
 * username either as a login or as an email. Login matches are tried before email matches. The
 * first match whose stored hash equals the hash of the given password with that entry's own salt
 * wins.
 */
package jetbrains.jetpass.auth.module.dnq

import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query

class XdCoreAuthModule : XdAuthModule() {
    override fun authenticate(credentials: UsernamePasswordCredentials, daoContainer: JetPassDAOContainer): TransientAuthAttempt? {
        val byLogin = XdLoginUserDetails.filter { it.authModule eq this@XdCoreAuthModule; it.login eq credentials.username }
        // Email details reach their address through a separate contact entity, so the match goes
        // through that link.
        val byEmail = XdEmailUserDetails.filter { it.authModule eq this@XdCoreAuthModule }
            .query(XdEmailUserDetails::email matches (XdEmailContact::email eq credentials.username))
        // Both sequences are lazy, so email details are only read when no login details match.
        // When nothing matches, the method returns null.
        val xdDetails = (byLogin.asSequence() + byEmail.asSequence())
            .firstOrNull { it.passwordHash == PasswordHashier.hash(credentials.password, it.salt, false) } ?: return null
        val details = daoContainer.jetPassUserDetailsDAO.wrapEntity(xdDetails)
        // The same wrapped details serve as both the external and the persisted details, and no
        // similar user is looked for.
        return TransientAuthAttempt(this, details, details, null)
    }

    companion object : XdEntityType<XdCoreAuthModule>(XdCoreAuthModule::class.java)
}
