/*
 * Pairs one ECG lead with a list of report parameters, where each parameter is either a string
 * value or a favorite flag for a parameter type.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead

/**
 * T can restrict a table to only Value or only Favorite entries.
 */
data class EcgReportParameterTableData<T : EcgReportParameterTableData.Parameter>(
    val ecgLead: EcgLead,
    val parameters: List<T>,
) {

    sealed interface Parameter {
        val type: EcgComplexParameterType

        data class Value(
            override val type: EcgComplexParameterType,
            val value: String,
        ) : Parameter

        data class Favorite(
            override val type: EcgComplexParameterType,
            val favorite: Boolean,
        ) : Parameter
    }

}
