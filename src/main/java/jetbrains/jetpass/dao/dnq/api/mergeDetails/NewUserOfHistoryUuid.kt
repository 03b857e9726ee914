package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID

/**
 * Property reference that can be passed wherever a function from XdHistoryUUID to its new user is
 * expected.
 */
internal val newUserOfHistoryUuid = XdHistoryUUID::newUser
