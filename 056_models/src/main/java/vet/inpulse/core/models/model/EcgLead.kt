/*
 * Enumerates ECG leads, and the companion groups them into sets for lead families and acquisition
 * setups; each getter builds a new set on every call.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
enum class EcgLead {
    D1, D2, D3,
    aVR, aVL, aVF,
    V1, V2, V3, V4, V5, V6,
    PAD,
    X, Y, Z;

    companion object {
        fun getBipolars() = setOf(D1, D2, D3)
        fun getMonopolars() = setOf(aVR, aVL, aVF)
        fun getPrecordials() = setOf(EcgLead.V1, EcgLead.V2, EcgLead.V3, EcgLead.V4, EcgLead.V5, EcgLead.V6)
        fun getAll12Leads() = setOf(D1, D2, D3, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6)
        fun getMonitorLeads() = setOf(D1, D2, D3, aVR, aVL, aVF, V1)
        /**
         * Matches the monitor set except that PAD takes the place of V1.
         */
        fun getAgileLeads() = setOf(D1, D2, D3, aVR, aVL, aVF, PAD)
        fun getHolter() = setOf(X, Y, Z)
    }
}
