/*
 * Merges per-page PDF byte arrays into one file at outputFile via pdfMerger.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import okio.Path

internal fun EcgReportPdfManagerImpl.mergePagesToSinglePdfResult(pdfPages: List<ByteArray>, outputFile: Path): Result<Unit> =
    pdfMerger.mergePdfFilesFromBytes(pdfPages, outputFile)
