/*
 * Stored base for every credential-checking module. It also turns user details into a two-line
 * string and back, so an attempt can keep them in one field. Subclasses supply authenticate, and
 * deserialize binds what it rebuilds to this module.
 */
package jetbrains.jetpass.auth.module.dnq

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.core.api.EmailUserDetailsImpl
import jetbrains.jetpass.auth.module.core.api.LoginUserDetailsImpl
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

abstract class XdAuthModule : XdEntity(), AuthModule {
    override var name = ""

    /**
     * Returns null when this module does not accept the credentials; LoginHandler turns that into
     * a failure.
     */
    abstract fun authenticate(credentials: UsernamePasswordCredentials, daoContainer: JetPassDAOContainer): TransientAuthAttempt?

    fun serialize(details: UserDetails) =
        listOf((details as? LoginUserDetailsImpl)?.login, details.email?.email).joinToString("\n") { it.orEmpty() }

    fun deserialize(serialized: String): UserDetails {
        // The text must contain a newline, or the destructuring throws. An empty first line yields
        // email details and any other yields login details; an empty second line leaves the email
        // null.
        val (login, email) = serialized.split("\n")
        val details = if (login.isEmpty()) EmailUserDetailsImpl() else LoginUserDetailsImpl().also { it.login = login }
        details.authModule = this
        details.email = email.takeIf { it.isNotEmpty() }?.let(::EmailContactImpl)
        return details
    }

    companion object : XdEntityType<XdAuthModule>(XdAuthModule::class.java)
}
