/*
 * Carries one module's accepted check before it is stored: the details the module reports, the
 * matching stored details if any, and a user with the same profile email when none are stored. The
 * core module passes the same details twice and no similar user.
 */
package jetbrains.jetpass.api.authority.login

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule

class TransientAuthAttempt(
    val authModule: AuthModule,
    val externalUserDetails: UserDetails,
    val persistedUserDetails: UserDetails?,
    val similarUser: User?
)
