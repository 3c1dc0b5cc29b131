/*
 * Orders report page images by ascending page number, comparing each page's pageNumber with
 * compareValues.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

internal class ParallelPdfPageComparator : Comparator<EcgReportState.PageAsImage> {
    override fun compare(
        o1: EcgReportState.PageAsImage,
        o2: EcgReportState.PageAsImage
    ): Int = compareValues(o1.pageNumber, o2.pageNumber)
}
