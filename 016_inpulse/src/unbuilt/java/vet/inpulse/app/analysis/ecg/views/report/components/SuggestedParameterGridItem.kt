/*
 * Renders one staggered-grid cell for a suggested parameter type. It pairs the type at the given
 * index with the first chosen parameter of that type from selectedSuggestedParameters, and with
 * that type's animated scale and colour. Typing updates the chosen parameter's value or, if none
 * exists yet, builds a new parameter of the matching kind and lead. It then reports the parameter
 * through onParameterChanged with its position in selectedParameters. suggestedScales must have an
 * entry for every type in items.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import vet.inpulse.app.shared.analysis.ecg.data.getEcgReportParameterType
import vet.inpulse.app.shared.analysis.ecg.data.isHRSuggested
import vet.inpulse.app.shared.analysis.ecg.data.isTParameter
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.OtherEcgReportParameterType

/**
 * Предложенный для добавления показатель ЭКГ-протокола на сетке.
 */
class SuggestedParameterGridItem(
    /**
     * Предложенные показатели.
     */
    private val items: List<EcgReportParameterType>,
    /**
     * Значения анимации предложенного показателя.
     */
    private val suggestedScales: Map<EcgReportParameterType, SuggestedParameterAnimationValues>,
    /**
     * Стиль элемента ввода.
     */
    private val textFieldColors: TextFieldColors,
    /**
     * Добавленные ранее показатели.
     */
    private val selectedParameters: List<EcgReportParameter>,
    /**
     * Обработчик события изменения значения показателя в пользовательском интерфейсе.
     */
    private val onParameterChanged: (parameterIndex: Int?, parameter: EcgReportParameter) -> Unit,
    /**
     * Выбранные для добавления в протокол ЭКГ предложенные показатели.
     */
    private val selectedSuggestedParameters: State<List<EcgReportParameter>>
) {

    @Composable
    operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
        val suggestedParameterType = items[index]
        // Reading State.value here makes the cell recompose whenever the chosen suggestions
        // change.
        val parameter = selectedSuggestedParameters.value.firstOrNull { it.getEcgReportParameterType() == suggestedParameterType }
        // The non-null assertion throws if suggestedScales has no entry for this type.
        val scale = suggestedScales[suggestedParameterType]!!.scale
        val color = suggestedScales[suggestedParameterType]!!.color

        val modifier = Modifier.fillMaxWidth()
        // With no chosen parameter, both the value and the unit are shown as empty strings.
        val value = parameter?.value ?: ""
        val unit = parameter?.getEcgReportParameterType()?.unit ?: ""
        // Keyed on every value the lambda captures, so a new lambda is built as soon as the
        // matched parameter, lists or callback change, and the old parameter is not written back.
        val onValueChange: (String) -> Unit = remember(
            parameter,
            this,
            suggestedParameterType,
            selectedParameters,
            onParameterChanged
        ) {
            { newValue: String ->
                val newParameter = parameter?.withValue(newValue) ?: run {
                    // T parameters and suggested heart rate are created without a lead; every
                    // other new parameter is tied to lead D2.
                    val lead = when {
                        suggestedParameterType.isTParameter() -> null
                        suggestedParameterType.isHRSuggested() -> null
                        else -> EcgLead.D2
                    }

                    // Only complex and other types can be built here; any other type gives null,
                    // and the typed value is dropped.
                    when (suggestedParameterType) {
                        is EcgComplexParameterType -> EcgReportParameter.V1.Complex(suggestedParameterType, newValue, lead)
                        is OtherEcgReportParameterType -> EcgReportParameter.V1.Other(suggestedParameterType, newValue, lead)
                        else -> null
                    }
                }

                if (newParameter != null) {
                    // Gives null when no parameter was matched, because no element equals null, or
                    // when the match is not in selectedParameters; a newly built parameter
                    // therefore reports null.
                    val parameterKey = selectedParameters.indexOfFirst { it == parameter }.takeIf { it >= 0 }
                    onParameterChanged(parameterKey, newParameter)
                }
            }
        }

        SuggestedParameterViewItem(
            modifier,
            suggestedParameterType,
            value,
            unit,
            scale.value,
            color.value,
            textFieldColors,
            onValueChange
        )
    }
}
