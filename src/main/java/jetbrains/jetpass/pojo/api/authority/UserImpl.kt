/*
 * Immutable user value whose equality covers id and login, which the tests rely on when comparing
 * wraps.
 */
package jetbrains.jetpass.pojo.api.authority

import jetbrains.jetpass.api.authority.User

data class UserImpl(override val id: String, override val login: String) : User
