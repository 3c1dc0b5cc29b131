/*
 * Renders PDF pages to PNG images with PDFBox, turning each image a quarter turn when landscape
 * output is requested. The byte-array methods load the document and run one shared private step
 * per page. The Source methods read the whole stream into memory and delegate to them. Every
 * public method returns a Result, so exceptions from loading, rendering or writing come back as
 * failures.
 */
package vet.inpulse.core.pdfBuilder.imageRenderer

import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

import okio.Sink
import okio.Source
import okio.buffer

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

import vet.inpulse.shared.models.PageOrientation

class JvmPdfToImageConverter : PdfToImageConverter {

    override fun convertPdfFirstPageToImage(
        data: ByteArray,
        pageOrientation: PageOrientation,
        output: Sink,
        dpi: Float,
    ): Result<Unit> {
        return runCatching {
            // The document is closed by use even when rendering fails, and only page index 0 is
            // rendered.
            PDDocument.load(data).use { document ->
                val pdfRender = PDFRenderer(document)
                convertPageIntoImage(pdfRender, 0, dpi, pageOrientation, output)
            }
        }
    }

    override fun convertPdfFirstPageToImage(
        source: Source,
        pageOrientation: PageOrientation,
        output: Sink,
        dpi: Float
    ): Result<Unit> {
        return runCatching {
            source.buffer().use {
                val data = it.readByteArray()
                // getOrThrow rethrows the inner failure, so the outer runCatching carries that
                // same exception instead of a nested Result.
                convertPdfFirstPageToImage(data, pageOrientation, output, dpi).getOrThrow()
            }
        }
    }

    override fun convertPdfPagesToImages(
        data: ByteArray,
        pageOrientation: PageOrientation,
        pageOutput: (pageIndex: Int) -> Sink,
        dpi: Float,
    ): Result<Unit> {
        return runCatching {
            PDDocument.load(data).use { document ->
                val pdfRender = PDFRenderer(document)
                // Pages are zero-based, and each page's sink is requested just before that page
                // renders and closed after it is written. A failure stops the loop with the
                // earlier pages already written, and a document with no pages requests no sinks.
                val numberOfPages = document.numberOfPages
                (0..<numberOfPages).forEach { pageIndex ->
                    pageOutput(pageIndex).use { sink ->
                        convertPageIntoImage(
                            renderer = pdfRender,
                            pageIndex = pageIndex,
                            dpi = dpi,
                            pageOrientation = pageOrientation,
                            output = sink
                        )
                    }
                }
            }
        }
    }

    override fun convertPdfPagesToImages(
        source: Source,
        pageOrientation: PageOrientation,
        pageOutput: (pageIndex: Int) -> Sink,
        dpi: Float
    ): Result<Unit> {
        return runCatching {
            source.buffer().use {
                val data = it.readByteArray()
                convertPdfPagesToImages(data, pageOrientation, pageOutput, dpi).getOrThrow()
            }
        }
    }

    private fun convertPageIntoImage(
        renderer: PDFRenderer,
        pageIndex: Int,
        dpi: Float,
        pageOrientation: PageOrientation,
        output: Sink,
    ) {
        // PDF user space has 72 units per inch, so the scale is dpi/72: at 300 dpi an A4 page of
        // 595x842 units becomes about 2479x3508 pixels.
        renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB)
            .let { image ->
                if (pageOrientation == PageOrientation.LANDSCAPE) {
                    // In Java2D a negative angle turns the image counter-clockwise as it appears
                    // on screen.
                    rotate(image, -90.0)
                } else {
                    image
                }
            }
            .let { image ->
                ImageIO.write(image, "png", output.buffer().outputStream())
            }
    }

    private fun rotate(image: BufferedImage, angle: Double): BufferedImage {
        val rads = Math.toRadians(angle)
        // Width and height are swapped, so the source is centred in the new canvas before rotating
        val rotatedImage = BufferedImage(image.height, image.width, image.type)
        val g2d = rotatedImage.createGraphics()
        try {
            val transform = AffineTransform().apply {
                // Rotating about the source centre keeps the content centred on that point, and
                // this shift moves it onto the swapped canvas. For example, a 2550x3300 source
                // gets a 3300x2550 canvas and a shift of (375, -375).
                translate(
                    (rotatedImage.width - image.width) / 2.0,
                    (rotatedImage.height - image.height) / 2.0
                )
                rotate(rads, image.width / 2.0, image.height / 2.0)
            }
            g2d.transform = transform
            g2d.drawImage(image, 0, 0, null)
        } finally {
            g2d.dispose()
        }

        return rotatedImage
    }

}
