/*
 * These defaults are what a blank or unparseable flags file reads as.
 */
package vet.inpulse.app.settings

import kotlinx.serialization.Serializable

@Serializable
data class PersistentFlagsData(
    val isFirstRun: Boolean = true,
    val hasAcceptedEula: Boolean = false,
    val hasSeenWhatsNewForVersion: String? = null,
)
