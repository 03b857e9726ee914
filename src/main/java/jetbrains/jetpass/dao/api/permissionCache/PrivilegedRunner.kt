/*
 * Spring bean that runs a block on the caller's thread and returns its result unchanged.
 */
package jetbrains.jetpass.dao.api.permissionCache

import org.springframework.stereotype.Component

@Component("privilegedRunner")
class PrivilegedRunner {
    fun <T> eval(block: () -> T): T = block()
}
