/*
 * Holds a reference to XdLoginUserDetails's login property, reachable only within its own source
 * file.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails

private val loginProperty = XdLoginUserDetails::login
