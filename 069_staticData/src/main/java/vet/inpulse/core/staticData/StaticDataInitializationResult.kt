/*
 * Reports how static data initialization ended: updated between two version numbers, failed with
 * an exception, or left unchanged.
 */
package vet.inpulse.core.staticData

sealed interface StaticDataInitializationResult {
    data class Updated(
        val previousVersion: Int,
        val currentVersion: Int,
    ) : StaticDataInitializationResult

    data class Failed(
        val error: Exception,
    ) : StaticDataInitializationResult

    data object NotUpdated : StaticDataInitializationResult
}
