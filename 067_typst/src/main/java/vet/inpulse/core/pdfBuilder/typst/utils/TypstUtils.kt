package vet.inpulse.core.pdfBuilder.typst.utils

import okio.FileSystem
import okio.Path
import okio.buffer
import vet.inpulse.shared.repository.CacheRepository

/**
 * Puts the image at [url] into [outputFolder] as [fileName], taking it from the cache when it is
 * there and downloading it otherwise, so the Typst template can reference it. Returns null when
 * there is no url or the image can't be had.
 */
suspend fun downloadImageFromUrlIfNecessaryAndGetReference(
    cacheRepository: CacheRepository,
    url: String?,
    fileName: String,
    outputFolder: Path,
    fileSystem: FileSystem,
): Path? {
    // When the cache repository yields no source, no file is created and null is returned.
    val source = cacheRepository.getResource(url) ?: return null
    val file = outputFolder.resolve(fileName)
    // An existing file with this name is overwritten. Both streams are closed even if the copy
    // throws.
    fileSystem.sink(file).buffer().use { sink ->
        source.buffer().use { sink.writeAll(it) }
    }
    return file
}

/**
 * Index i holds subscript digit i. The lookup relies on toString giving only digits and '-'.
 */
private val SUBSCRIPT_DIGITS = charArrayOf('₀', '₁', '₂', '₃', '₄', '₅', '₆', '₇', '₈', '₉')

/**
 * The number written with Unicode subscript digits, e.g. 12 becomes "₁₂" (a minus sign as "₋").
 */
fun Int.toUnicodeSubscript(): String =
    toString().map { if (it == '-') '₋' else SUBSCRIPT_DIGITS[it - '0'] }.joinToString("")
