/*
 * Credentials of any kind, each carrying the context of the login that supplied them.
 */
package jetbrains.jetpass.api.authority.module

interface Credentials {
    val context: LoginContext
}
