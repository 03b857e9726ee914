// Stand-in for the DNQ entity library: entities live in memory, one transaction runs at a time.
package kotlinx.dnq

import jetbrains.exodus.env.ReadonlyTransactionException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal val store = mutableListOf<XdEntity>()
private val lock = ReentrantLock()
private var readonlyTransaction = false

fun <T> transactional(readonly: Boolean = false, block: () -> T): T = lock.withLock {
    if (lock.holdCount > 1) return block()
    readonlyTransaction = readonly
    block()
}

internal fun checkWritable() {
    if (!lock.isHeldByCurrentThread || readonlyTransaction) throw ReadonlyTransactionException()
}

abstract class XdEntity {
    val isRemoved get() = store.none { it === this }

    fun delete() {
        checkWritable()
        store.removeIf { it === this }
    }
}
