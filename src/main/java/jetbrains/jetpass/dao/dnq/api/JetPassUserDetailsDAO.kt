/*
 * Converts between detail wrappers and stored password details. persist creates a stored login or
 * email variant from a wrapper. wrapEntity builds the matching wrapper, with the stored uuid as id
 * and the stored module and user attached.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.core.api.EmailUserDetailsImpl
import jetbrains.jetpass.auth.module.core.api.LoginUserDetailsImpl
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

class JetPassUserDetailsDAO(private val daoContainer: JetPassDAOContainer) {
    /**
     * Returns null when no details have this uuid.
     */
    fun resolve(id: String) = XdPasswordUserDetails.filter { it.uuid eq id }.asSequence().firstOrNull()

    fun persist(details: UserDetails, xdUser: XdUser): XdPasswordUserDetails {
        // Only the login and email variants exist, so any wrapper other than login details is
        // stored as email details.
        val xdDetails = if (details is LoginUserDetailsImpl) {
            XdLoginUserDetails.new { login = details.login }
        } else {
            // A wrapper without an email throws here. persist does not set the password, so
            // callers call setSHAPassword on the result.
            XdEmailUserDetails.new { email = XdEmailContact.new { email = details.email!!.email } }
        }
        // The module is looked up by name, so the wrapper's module must have a stored counterpart.
        xdDetails.authModule = daoContainer.jetPassAuthModuleDAO.resolve(details.authModule)
        xdDetails.user = xdUser
        return xdDetails
    }

    fun wrapEntity(xdDetails: XdPasswordUserDetails): UserDetails {
        val details = if (xdDetails is XdLoginUserDetails) {
            LoginUserDetailsImpl().also { it.login = xdDetails.login }
        } else {
            // Any stored details that are not login details are taken as email details.
            EmailUserDetailsImpl().also { it.email = EmailContactImpl((xdDetails as XdEmailUserDetails).email.email) }
        }
        details.id = xdDetails.uuid
        // The stored module entity itself serves as the AuthModule.
        details.authModule = xdDetails.authModule
        details.user = daoContainer.jetPassUserDAO.wrapEntity(xdDetails.user)
        return details
    }
}
