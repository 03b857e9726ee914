// Stand-in for the DNQ entity library: a companion that is the query over all entities of its type.
package kotlinx.dnq

import kotlinx.dnq.query.XdQuery

abstract class XdEntityType<T : XdEntity>(private val type: Class<T>) : XdQuery<T>({ store.filterIsInstance(type) }) {
    fun all(): XdQuery<T> = this

    fun new(init: T.() -> Unit): T {
        checkWritable()
        return type.getDeclaredConstructor().newInstance().apply(init).also { store += it }
    }
}
