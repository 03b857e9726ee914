/*
 * A result that is either a value or an exception. get returns the value or throws the stored
 * error, and the Nothing in each subclass lets Success fit any error type and Failure fit any
 * value type.
 */
package jetbrains.jetpass.core.lang

sealed class Try<out T, out E : Exception> {
    abstract fun get(): T

    class Success<out T>(private val value: T) : Try<T, Nothing>() {
        override fun get() = value
    }

    class Failure<out E : Exception>(val error: E) : Try<Nothing, E>() {
        override fun get() = throw error
    }
}
