/*
 * Maps a history UUID record to its old UUID string.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID

internal val historyUuidOf: (XdHistoryUUID) -> String = { it.oldUUID }
