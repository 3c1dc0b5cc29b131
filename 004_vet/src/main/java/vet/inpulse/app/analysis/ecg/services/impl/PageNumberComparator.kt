/*
 * Orders page images by ascending pageNumber; equal numbers compare as 0, so a stable sort keeps
 * their input order.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState.PageAsImage

class PageNumberComparator : Comparator<PageAsImage> {
    override fun compare(a: PageAsImage, b: PageAsImage) =
        compareValues(a.pageNumber, b.pageNumber)
}
