/*
 * Property reference reading an XdEmailUserDetails' email, usable as a function.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails

internal val emailOfUserDetails = XdEmailUserDetails::email
