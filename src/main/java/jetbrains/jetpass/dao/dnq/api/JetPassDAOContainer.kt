/*
 * Spring bean that builds each DAO once. The details and auth module DAOs receive the container
 * itself, and the auth module DAO opens a transaction while the container is still being built.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dao.api.ServiceDAO
import kotlinx.dnq.transactional
import org.springframework.stereotype.Component

@Component("daoContainer")
class JetPassDAOContainer {
    val jetPassUserDAO = JetPassUserDAO()
    val jetPassUserDetailsDAO = JetPassUserDetailsDAO(this)
    val jetPassServiceDAO = ServiceDAO()
    val jetPassAuthModuleDAO = JetPassAuthModuleDAO(this)
}

/**
 * Runs the block in a transaction and returns its result.
 */
fun <T> JetPassDAOContainer.daoTransaction(block: () -> T): T = transactional(block = block)
