/*
 * Plain username and password with a login context; the core module accepts the username as either
 * a login or an email.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext

class UsernamePasswordCredentials(val username: String, val password: String, override val context: LoginContext) : Credentials
