/*
 * Mutable details shared by the login and email variants. The module defaults to the core module,
 * and id stays null until wrapEntity copies a uuid in. The user must be assigned before it is
 * read, or Kotlin throws UninitializedPropertyAccessException.
 */
package jetbrains.jetpass.auth.module.core.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact

open class BaseCoreUserDetailsImpl : UserDetails {
    override var id: String? = null
    override var authModule: AuthModule = CoreAuthModule
    override var email: EmailContact? = null
    override lateinit var user: User
}
