package vet.inpulse.app.analysis.ecg.views.report.components

import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Maps a list index to the content type of the parameter at that index.
 */
internal class ParameterContentTypeLookup(
    private val contentType: (EcgReportParameter) -> Any,
    private val items: List<EcgReportParameter>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside the parameter list.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
