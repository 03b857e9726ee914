// Stand-in for the DNQ query API: every query is answered from the entities in memory.
package kotlinx.dnq.query

import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

open class XdQuery<T : XdEntity>(internal val entities: () -> List<T>)

class XdMutableQuery<T : XdEntity>(private val links: MutableList<T> = mutableListOf()) :
    XdQuery<T>({ links.filterNot { it.isRemoved } }) {
    fun add(entity: T) = links.add(entity)
    fun addAll(entities: Iterable<T>) = links.addAll(entities)
    fun clear() = links.clear()
}

class FilteringContext {
    internal var matches = true

    fun eq(value: Any?, expected: Any?) {
        matches = matches && value == expected
    }

    @JvmName("infixEq")
    infix fun Any?.eq(expected: Any?) = eq(this, expected)
}

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Unit) =
    XdQuery { entities().filter { FilteringContext().apply { clause(it) }.matches } }

/**
 * Here node is a plain Kotlin predicate run over the in-memory list, unlike DNQ, where query takes
 * a query node that the store evaluates.
 */
fun <T : XdEntity> XdQuery<T>.query(node: (T) -> Boolean) = XdQuery { entities().filter(node) }

fun <T : XdEntity> XdQuery<T>.asSequence() = Sequence { entities().iterator() }

fun XdQuery<*>.size() = entities().size

val XdQuery<*>.isNotEmpty get() = entities().isNotEmpty()

infix fun <T, V> KProperty1<T, V>.eq(value: V): (T) -> Boolean = { get(it) == value }

infix fun <T, V : Any> KProperty1<T, V?>.matches(node: (V) -> Boolean): (T) -> Boolean = { get(it)?.let(node) ?: false }
