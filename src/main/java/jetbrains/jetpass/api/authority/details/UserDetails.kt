/*
 * One set of credentials held by a user: the module that checks them, an optional email contact
 * and the owning user. The id stays null until the details are read back from storage.
 */
package jetbrains.jetpass.api.authority.details

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact

interface UserDetails {
    val id: String?
    val authModule: AuthModule
    val email: EmailContact?
    val user: User
}
