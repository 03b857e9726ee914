/*
 * Reads the wrapped StringBuilder lazily, returning its current contents at each call.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

internal class AuthAttemptsLogMessage(private val messageBuilder: StringBuilder)
    : () -> String {

    override fun invoke(): String = messageBuilder.toString()
}
