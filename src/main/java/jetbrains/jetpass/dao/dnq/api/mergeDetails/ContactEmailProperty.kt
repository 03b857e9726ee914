/*
 * Holds a reference to XdEmailContact's email property, reachable only within its own source file.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

private val contactEmailProperty = XdEmailContact::email
