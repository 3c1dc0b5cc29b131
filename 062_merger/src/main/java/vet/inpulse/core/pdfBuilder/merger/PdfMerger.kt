/*
 * Contract for merging PDFs from byte arrays or okio sources into one file, with page numbering on
 * by default.
 */
package vet.inpulse.core.pdfBuilder.merger

import okio.Path
import okio.Source

interface PdfMerger {
    fun mergePdfFilesFromBytes(
        inputs: List<ByteArray>,
        output: Path,
        updatePagesNumbers: Boolean = true
    ): Result<Unit>

    fun mergePdfFiles(inputs: List<Source>, output: Path, updatePagesNumbers: Boolean = true): Result<Unit>
}
