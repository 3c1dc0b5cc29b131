/*
 * Orders report page PDF states by the index of each page's id in the given id sequence.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

class PageOrderComparator(
    private val orderWithIndex: Iterable<IndexedValue<Uuid>>,
) : Comparator<EcgReportPagePdfState> {
    /**
     * Unlisted ids yield null, which compareValues places before every index.
     */
    override fun compare(
        a: EcgReportPagePdfState,
        b: EcgReportPagePdfState,
    ): Int = compareValues(
        orderWithIndex.firstOrNull { it.value == a.viewPage.id }?.index,
        orderWithIndex.firstOrNull { it.value == b.viewPage.id }?.index,
    )
}
