/*
 * The core module as a plain value; JetPassAuthModuleDAO uses its name to seed and find the stored
 * core module.
 */
package jetbrains.jetpass.auth.module.core.api

import jetbrains.jetpass.api.authority.module.AuthModule

object CoreAuthModule : AuthModule {
    override val name = "Core"
}
