package vet.inpulse.app.analysis.ecg.views.report.components

import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Maps a list index to the key of the parameter at that index.
 */
internal class ParameterKeyLookup(
    private val key: (EcgReportParameter) -> Any,
    private val items: List<EcgReportParameter>
) : (Int) -> Any {
    /**
     * The key must be unique and stable across the list, or the lazy list cannot match items
     * between updates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
