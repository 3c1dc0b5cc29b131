/*
 * Draws one suggested parameter row of a lazy list: the item at the given index is cast to
 * EcgReportParameter and shown with the suggested background and black text. The shared items list
 * and the add callback are held as fields, so one instance serves every index.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import vet.inpulse.app.theme.suggestedParameterColor
import vet.inpulse.core.models.model.EcgReportParameter

// Renders one suggested parameter row of the morphological analysis list.
internal class SuggestedParameterItemContent(
    private val items: List<Any>,
    private val onAddParameterRequest: (EcgReportParameter) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if this index holds anything other than an EcgReportParameter,
        // so only parameter indices may be routed here.
        val parameter = items[index] as EcgReportParameter
        MorphologicalAnalysisParameterItem(
            modifier = with(scope) {
                // animateItem needs the LazyItemScope receiver, hence with(scope); the padding is
                // added after it, outside that block.
                Modifier.fillMaxWidth().animateItem()
            }.padding(4.dp),
            parameter = parameter,
            backgroundColor = suggestedParameterColor,
            contentColor = Color.Black,
            requestParameterAddition = remember(onAddParameterRequest, parameter) {
                // Keyed on both callback and parameter, so the same request object is reused
                // across recompositions and is rebuilt only when either changes.
                SuggestedParameterAddRequest(
                    onAddParameterRequest, parameter
                )
            }
        )
    }
}
