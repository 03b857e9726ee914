/*
 * Runs a block in a transaction and returns its result, the same as daoTransaction.
 */
package jetbrains.jetpass.dnq

import kotlinx.dnq.transactional

fun <T> legacyTransactional(block: () -> T): T = transactional(block = block)
