/*
 * Renders one staggered-grid cell for an already added parameter. It takes the parameter at the
 * given index in items and finds its position in selectedParameters. It binds that position into
 * change and removal handlers, then passes them with the parameter to
 * SelectedOtherParameterViewItem. invoke must be called inside a LazyStaggeredGridItemScope with
 * an index valid for items.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Показатель ЭКГ-протокола на сетке.
 */
class SelectedParameterGridItem(
    /**
     * Показатели, отображаемые на сетке.
     */
    private val items: List<EcgReportParameter>,
    /**
     * Добавленные показатели.
     */
    private val selectedParameters: List<EcgReportParameter>,
    /**
     * Стиль элемента ввода.
     */
    private val textFieldColors: TextFieldColors,
    /**
     * Обработчик события изменения значения показателя в пользовательском интерфейсе.
     */
    private val onParameterChanged: (parameterIndex: Int?, parameter: EcgReportParameter) -> Unit,
    /**
     * Обработчик события удаления показателя из протокола.
     */
    private val onRemoveParameterRequest: (index: Int?) -> Unit
) {

    @Composable
    operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
        val parameter = items[index]
        // indexOf uses equals and gives the first match, so items [a] with selected [b, a] gives
        // 1, while a parameter absent from selectedParameters gives null instead of -1.
        val parameterIdFound = selectedParameters.indexOf(parameter).takeIf { it >= 0 }

        val modifier = Modifier.fillMaxWidth()
        // Keyed on the callback, position and parameter, so the same handler is reused across
        // recompositions and rebuilt only when one of them changes.
        val parameterValueChangeHandler = remember(onParameterChanged, parameterIdFound, parameter) {
            ParameterValueChangeHandler(onParameterChanged, parameterIdFound, parameter)
        }
        // Rebuilt when the position shifts, so removal always targets the parameter's current
        // index.
        val removeParameterRequestHandler = remember(parameterIdFound, onRemoveParameterRequest) {
            RemoveParameterRequestHandler(parameterIdFound, onRemoveParameterRequest)
        }

        SelectedOtherParameterViewItem(
            modifier,
            parameter,
            textFieldColors,
            parameterValueChangeHandler,
            removeParameterRequestHandler
        )
    }
}
