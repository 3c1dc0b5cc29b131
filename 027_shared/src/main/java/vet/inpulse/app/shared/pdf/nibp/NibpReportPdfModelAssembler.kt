/*
 * Defines a suspending contract that builds an optional report page model from a full NIBP record.
 */
package vet.inpulse.app.shared.pdf.nibp

import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage

interface NibpReportPdfModelAssembler {
    /**
     * Callers must handle a null result, meaning no page model was built.
     */
    suspend fun assembleModel(fullRecord: FullNibpRecord): NibpReportPage?
}
