/*
 * Holds the parameter rows for one ECG lead, each keyed by a complex parameter type and carrying
 * either a display value or a favorite flag.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead

/**
 * The type parameter T keeps every row in one table to the same Parameter subtype.
 */
data class EcgReportParameterTableData<T : EcgReportParameterTableData.Parameter>(
    val ecgLead: EcgLead,
    val parameters: List<T>
) {
    sealed interface Parameter {
        val type: EcgComplexParameterType

        data class Value(
            override val type: EcgComplexParameterType,
            val value: String,
            val added: Boolean = false,
        ) : Parameter

        data class Favorite(
            override val type: EcgComplexParameterType,
            val favorite: Boolean,
        ) : Parameter
    }
}
