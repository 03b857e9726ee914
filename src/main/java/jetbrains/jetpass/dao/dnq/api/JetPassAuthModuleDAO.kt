/*
 * Owns the login handler and makes sure a stored core module exists from construction on; modules
 * are found by name.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.core.api.CoreAuthModule
import jetbrains.jetpass.auth.module.dnq.XdAuthModule
import jetbrains.jetpass.auth.module.dnq.XdCoreAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.login.LoginHandler
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.transactional

class JetPassAuthModuleDAO(daoContainer: JetPassDAOContainer) {
    val loginHandler = LoginHandler(daoContainer)

    init {
        transactional {
            // Creates the core module only when none exists yet, so building the DAO again adds no
            // duplicate.
            if (!XdCoreAuthModule.isNotEmpty) XdCoreAuthModule.new { name = CoreAuthModule.name }
        }
    }

    /**
     * Matching by name maps AuthModule values such as CoreAuthModule to their stored entity. first
     * throws NoSuchElementException when no module has that name.
     */
    fun resolve(authModule: AuthModule): XdAuthModule = XdAuthModule.filter { it.name eq authModule.name }.asSequence().first()
}
