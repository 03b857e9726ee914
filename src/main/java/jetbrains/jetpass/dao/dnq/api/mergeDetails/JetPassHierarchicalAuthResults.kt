/*
 * Copies stored auth results into the API shape once, at construction, so later changes to the
 * stored results are not seen.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults.FoundUser
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.login.JetPassAuthAttempt
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthResults
import kotlinx.dnq.query.asSequence

class JetPassHierarchicalAuthResults(xdAuthResults: XdAuthResults, daoContainer: JetPassDAOContainer) : HierarchicalAuthResults {
    override val foundUsers = xdAuthResults.foundUsers.asSequence()
        .map { FoundUser(it.uuid, daoContainer.jetPassUserDAO.wrapEntity(it.user), it.ownCredentials) }.toList()
    override val noUserAttempts = xdAuthResults.noUserAttempts
        .map { JetPassAuthAttempt(it, daoContainer) }.associate { it.id to it.externalUserDetails }
    /**
     * Null both when no core credentials were stored and when they carry no error.
     */
    override val coreCredentialsErrorId = xdAuthResults.coreCredentials?.errorId
}
