/*
 * Checks the JVM converter that renders PDF pages into PNG images written to okio sinks. Each test
 * builds a PDF in memory with PDFBox, made of 200 x 100 pt pages that each carry a filled black
 * square in the lower-left corner. It runs the converter and reads the output back with ImageIO,
 * then checks the image size and where black pixels fall. The cases are: first-page output at a
 * chosen dpi, landscape rotation, one sink per page through a factory keyed by page index, and the
 * results for input that is not a PDF or has no pages.
 */
package vet.inpulse.core.pdfBuilder.imageRenderer

import okio.Buffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import vet.inpulse.shared.models.PageOrientation
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JvmPdfToImageConverterTest {
    private val converter: PdfToImageConverter = JvmPdfToImageConverter()

    /** Pages of 200 x 100 pt, each with a black square in its lower-left corner. */
    private fun pdf(pages: Int): ByteArray = PDDocument().use { document ->
        repeat(pages) {
            // PDF user space has its origin at the lower left, so the rectangle drawn at (0, 0)
            // sits in the page's lower-left corner.
            val page = PDPage(PDRectangle(200f, 100f))
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.addRect(0f, 0f, 20f, 20f)
                content.fill()
            }
        }
        // The bytes are saved inside use, while the document is still open.
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    private fun Buffer.image(): BufferedImage = ImageIO.read(inputStream())

    /**
     * The mask drops the alpha byte, so only pure black RGB (0x000000) counts as black.
     */
    private fun BufferedImage.isBlack(x: Int, y: Int) = getRGB(x, y) and 0xFFFFFF == 0

    @Test
    fun `the first page renders to a png at the asked dpi`() {
        val output = Buffer()
        // At 144 dpi a 72-pt inch becomes 144 px, so a 200 x 100 pt page renders at 400 x 200 px;
        // only the first of the two pages is written.
        assertTrue(converter.convertPdfFirstPageToImage(Buffer().write(pdf(2)), PageOrientation.PORTRAIT, output, dpi = 144f).isSuccess)

        val image = output.image()
        assertEquals(400 to 200, image.width to image.height)
        // The 20-pt square becomes 40 px in the image's bottom-left, so (5, 195) lies inside it
        // and the top-right pixel (395, 5) stays white.
        assertTrue(image.isBlack(5, 195))
        assertTrue(!image.isBlack(395, 5))
    }

    @Test
    fun `landscape pages are turned upright`() {
        val output = Buffer()
        // At 72 dpi one point is one pixel, so the width and height of the 200 x 100 page simply
        // swap when it is turned.
        converter.convertPdfFirstPageToImage(pdf(1), PageOrientation.LANDSCAPE, output, dpi = 72f).getOrThrow()

        val image = output.image()
        assertEquals(100 to 200, image.width to image.height)
        // Turned counterclockwise, the lower-left corner ends at the lower right.
        assertTrue(image.isBlack(95, 195))
        // The old lower-left corner is no longer black.
        assertTrue(!image.isBlack(5, 195))
    }

    @Test
    fun `every page gets its own image`() {
        val outputs = mutableMapOf<Int, Buffer>()
        // The factory is called with each page's index; getOrPut hands back one fresh buffer per
        // index, so the map keys show which pages were written.
        converter.convertPdfPagesToImages(Buffer().write(pdf(3)), PageOrientation.PORTRAIT, { outputs.getOrPut(it) { Buffer() } }, dpi = 72f).getOrThrow()

        assertEquals(listOf(0, 1, 2), outputs.keys.sorted())
        outputs.values.forEach { assertEquals(200, it.image().width) }
    }

    @Test
    fun `data that is no pdf is a failed result`() {
        val output = Buffer()
        // Bytes that do not parse as a PDF give a failed Result rather than a thrown exception.
        assertTrue(converter.convertPdfFirstPageToImage("not a pdf".encodeToByteArray(), PageOrientation.PORTRAIT, output).isFailure)
        // A PDF with zero pages is not an error: the result is success and the factory's sink
        // receives nothing.
        assertTrue(converter.convertPdfPagesToImages(pdf(0), PageOrientation.PORTRAIT, { output }).isSuccess)
        assertEquals(0L, output.size)
    }
}
