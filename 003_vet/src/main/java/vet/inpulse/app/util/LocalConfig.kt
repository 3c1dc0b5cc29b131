/*
 * Holds optional local settings read from JSON; every field defaults to null, so any key may be
 * absent.
 */
package vet.inpulse.app.util

import kotlinx.serialization.Serializable
import vet.inpulse.app.BackendConfig

@Serializable
data class LocalConfig(
    val backendConfig: BackendConfig? = null,
    val appData: String? = null,
    val cacheData: String? = null,
    val tempData: String? = null,
    val publicData: String? = null,
    val logLevels: Map<String, String>? = null,
)
