/*
 * Details identified by a login, which must be set before it is read; persist and serialize check
 * for this type.
 */
package jetbrains.jetpass.auth.module.core.api

class LoginUserDetailsImpl : BaseCoreUserDetailsImpl() {
    lateinit var login: String
}
