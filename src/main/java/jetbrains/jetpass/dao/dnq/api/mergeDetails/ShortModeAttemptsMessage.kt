/*
 * Fixed log text for a run against a user other than the current one.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

internal val shortModeAttemptsMessage: () -> String = {
    "Running for a user different from the current one (short mode)." +
            " Only hub credentials creation request will be persisted."
}
