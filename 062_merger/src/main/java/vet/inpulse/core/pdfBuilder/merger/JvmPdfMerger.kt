/*
 * Merges PDFs into one file at the given path using PDFBox, optionally stamping each page with a
 * running "n/total" label first. Source input is read into byte arrays and routed through the
 * byte-array merge, and thrown errors come back as a failed Result.
 */
package vet.inpulse.core.pdfBuilder.merger

import okio.Buffer
import okio.Path
import okio.Source
import okio.buffer
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import vet.inpulse.shared.log.coreLogModule

class JvmPdfMerger : PdfMerger {

    private val logger = coreLogModule.getLogger(JvmPdfMerger::class)

    override fun mergePdfFilesFromBytes(
        inputs: List<ByteArray>,
        output: Path,
        updatePagesNumbers: Boolean
    ): Result<Unit> {
        // runCatching turns any exception below, including the IllegalArgumentException for an
        // unreadable input, into Result.failure.
        return runCatching {
            val merger = PDFMergerUtility()

            PDDocument().use { outputDoc ->
                val pageInfoOffsetXmm = 190F
                val pageInfoOffsetYmm = 10F
                // Page numbering runs continuously across all input documents
                var pageNumber = 0

                // Every input is loaded before any stamping because the first label already needs
                // totalPages.
                val inputPdfs = inputs.mapIndexed { index, bytes ->
                    try {
                        PDDocument.load(bytes).also {
                            logger.d { "Loaded PDF from input index: $index" }
                        }
                    } catch (e: Exception) {
                        logger.e(e) { "Failed to load PDF from input" }
                        throw IllegalArgumentException("Failed to load PDF from input", e)
                    }
                }

                val totalPages = inputPdfs.sumOf { it.numberOfPages }


                inputPdfs.forEachIndexed { index, document ->
                    if(updatePagesNumbers) {
                        // The stream appends with compression and a reset graphics context, so the
                        // label draws over existing content.
                        document.pages.forEach { page ->
                            Buffer().use { inputBuffer ->
                                PDPageContentStream(
                                    document,
                                    page,
                                    PDPageContentStream.AppendMode.APPEND,
                                    true,
                                    true
                                ).use { contentStream ->
                                    contentStream.beginText()
                                    contentStream.newLineAtOffset(
                                        pageInfoOffsetXmm.mmToPt,
                                        pageInfoOffsetYmm.mmToPt
                                    )
                                    contentStream.setFont(PDType1Font.TIMES_ROMAN, 11f)
                                    contentStream.setNonStrokingColor(0f, 0f, 0f)
                                    // Pre-increment numbers pages from 1 across input boundaries:
                                    // inputs of 3 and 2 pages show 1/5 through 5/5.
                                    contentStream.showText("${++pageNumber}/$totalPages")
                                    contentStream.endText()
                                }
                                document.save(inputBuffer.outputStream())
                            }
                        }
                    }

                    // Pages are appended in the order of the inputs list.
                    merger.appendDocument(outputDoc, document)
                    logger.d { "Appended PDF from input index: $index" }
                }

                outputDoc.save(output.toFile())
            }
        }
    }

    override fun mergePdfFiles(inputs: List<Source>, output: Path, updatePagesNumbers: Boolean): Result<Unit> {
        return runCatching {
            // Each Source is read fully into memory and closed, and getOrThrow lets the outer
            // runCatching report an inner failure.
            mergePdfFilesFromBytes(
                inputs.map { source ->
                    source.buffer().use { it.readByteArray() }
                },
                output,
                updatePagesNumbers
            ).getOrThrow()
        }
    }

    /**
     * 72 points per inch divided by 25.4 mm per inch.
     */
    private val Float.mmToPt: Float
        get() = this * 2.8346457f
}
