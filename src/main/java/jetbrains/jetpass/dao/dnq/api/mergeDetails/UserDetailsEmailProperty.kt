/*
 * Holds a reference to XdEmailUserDetails's email property, reachable only within its own source
 * file.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails

private val userDetailsEmailProperty = XdEmailUserDetails::email
