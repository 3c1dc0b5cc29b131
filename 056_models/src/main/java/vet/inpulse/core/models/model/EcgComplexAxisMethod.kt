/*
 * Lists the serializable axis calculation methods, which can be looked up by name.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
enum class EcgComplexAxisMethod {
    SANTILLI,
    TILLEY;

    companion object {
        /**
         * Exact, case-sensitive name match; any unknown string yields null.
         */
        fun parseOrNull(value: String): EcgComplexAxisMethod? =
            entries.firstOrNull { it.name == value }
    }
}
