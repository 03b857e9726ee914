/*
 * Names a module that checks credentials; the persistence layer looks modules up by this name.
 */
package jetbrains.jetpass.api.authority.module

interface AuthModule {
    val name: String
}
