package vet.inpulse.core.pdfBuilder.typst

import okio.Path
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult

/**
 * Work run by [TypstReportEngine.executeOnTempFolder] inside its temporary folder.
 */
typealias ReportBuilderBlock = suspend (tempFolder: Path) -> ReportPdfBuilderResult
