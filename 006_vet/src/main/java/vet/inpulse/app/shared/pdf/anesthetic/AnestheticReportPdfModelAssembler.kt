package vet.inpulse.app.shared.pdf.anesthetic

import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage

/**
 * Builds the anesthetic report page model from a full record, the drug list its infusions refer
 * to, and the temperature unit to report in.
 */
interface AnestheticReportPdfModelAssembler {
    /**
     * Implementations get the whole record and the full drug list at once. tempUnit sets the unit
     * that temperatures are written in.
     */
    suspend fun assembleModel(
        fullRecord: FullAnestheticRecord,
        drugs: List<Drug>,
        tempUnit: TemperatureUnit,
    ): AnestheticReportPage
}
