/*
 * Declares conversion of PDF data, given as bytes or an okio Source, into images written to okio
 * Sinks, for the first page alone or for every page. Each method reports failure through its
 * Result instead of throwing.
 */
package vet.inpulse.core.pdfBuilder.imageRenderer

import okio.Sink
import okio.Source

import vet.inpulse.shared.models.PageOrientation

interface PdfToImageConverter {

    fun convertPdfFirstPageToImage(
        data: ByteArray,
        pageOrientation: PageOrientation,
        output: Sink,
        dpi: Float = 300f
    ): Result<Unit>

    fun convertPdfFirstPageToImage(
        source: Source,
        pageOrientation: PageOrientation,
        output: Sink,
        dpi: Float = 300f
    ): Result<Unit>

    /**
     * pageOutput is called with a page index to obtain the sink for that page's image.
     */
    fun convertPdfPagesToImages(
        data: ByteArray,
        pageOrientation: PageOrientation,
        pageOutput: (pageIndex: Int) -> Sink,
        dpi: Float = 300f
    ): Result<Unit>

    fun convertPdfPagesToImages(
        source: Source,
        pageOrientation: PageOrientation,
        pageOutput: (pageIndex: Int) -> Sink,
        dpi: Float = 300f
    ): Result<Unit>
}
