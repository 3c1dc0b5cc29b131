/*
 * Checks the JVM merger, which joins several PDFs into one file on disk and by default stamps each
 * page with a running "page/total" number. Every test writes into its own temporary directory, and
 * cleanUp deletes it after each test. The input PDFs are made with PDFBox, and each page carries
 * the text "name index", so pageTexts can read each merged page back with PDFTextStripper. From
 * that text the tests check page order, the stamped numbers, and that a failed merge leaves no
 * output file.
 */
package vet.inpulse.core.pdfBuilder.merger

import okio.Buffer
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JvmPdfMergerTest {
    private val merger: PdfMerger = JvmPdfMerger()
    private val dir = Files.createTempDirectory("merge")
    private val output = dir.resolve("report.pdf").toOkioPath()

    @AfterTest
    fun cleanUp() {
        // Deleting the whole directory also removes a partly written report.pdf, so files do not
        // pile up across tests.
        dir.toFile().deleteRecursively()
    }

    /** A4 pages whose text is [name] and the page's index. */
    private fun pdf(name: String, pages: Int): ByteArray = PDDocument().use { document ->
        repeat(pages) { index ->
            val page = PDPage(PDRectangle.A4)
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.beginText()
                content.setFont(PDType1Font.HELVETICA, 12f)
                content.newLineAtOffset(50f, 700f)
                content.showText("$name $index")
                content.endText()
            }
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    /**
     * PDFTextStripper counts pages from 1; setting startPage and endPage to the same page extracts
     * that page alone, and trim drops the trailing line break.
     */
    private fun pageTexts(): List<String> = PDDocument.load(output.toFile()).use { document ->
        (1..document.numberOfPages).map { page ->
            PDFTextStripper().apply { startPage = page; endPage = page }.getText(document).trim()
        }
    }

    @Test
    fun `two pdfs merge in order with running page numbers`() {
        // getOrThrow makes a failed merge fail the test with its own exception, not with a later
        // assertion.
        merger.mergePdfFiles(listOf(Buffer().write(pdf("cover", 1)), Buffer().write(pdf("chart", 2))), output).getOrThrow()

        val texts = pageTexts()
        assertEquals(3, texts.size)
        // Numbers run across the whole merged document (2/3 and 3/3 belong to the second input),
        // and `in` is used because the stamp's place relative to the body text is not fixed here.
        listOf("cover 0" to "1/3", "chart 0" to "2/3", "chart 1" to "3/3").zip(texts).forEach { (expected, text) ->
            assertTrue(expected.first in text && expected.second in text, text)
        }
    }

    @Test
    fun `page numbers are left out when not asked for`() {
        // With numbering off, each page's text is exactly its body text.
        merger.mergePdfFilesFromBytes(listOf(pdf("a", 1), pdf("b", 1)), output, updatePagesNumbers = false).getOrThrow()
        assertEquals(listOf("a 0", "b 0"), pageTexts())
    }

    @Test
    fun `an input that is no pdf fails the merge and writes nothing`() {
        // The second input is not a PDF, so the merge must fail even though the first input is
        // valid.
        val result = merger.mergePdfFilesFromBytes(listOf(pdf("a", 1), "broken".encodeToByteArray()), output)
        assertTrue(result.isFailure)
        // The output path is checked directly: a failed merge must not leave even an empty file.
        assertFalse(FileSystem.SYSTEM.exists(output))
    }
}
