package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

/**
 * Tipos de marcadores de um complexo de ECG.
 */
@Serializable
enum class EcgComplexMarkerType {
    /**
     * Serialized by name: renaming an entry breaks stored data, reordering does not.
     */
    P_INI,
    P,
    P_END,

    QRS_INI,
    R,
    S,
    QRS_END,

    T_INI,
    T,
    T_END,
}
