/*
 * Parses delimited text from a source line by line, mapping each line's split fields through the
 * caller's converter into a list.
 */
package vet.inpulse.core.staticData

import okio.BufferedSource

fun <T> extractCsvAsList(
    source: BufferedSource,
    delimiter: String = ",",
    firstLineAsHeader: Boolean = true,
    converter: (List<String>) -> T,
): List<T> {
    // use closes the source afterwards, even when converter throws.
    return source.use { source ->
        if (firstLineAsHeader) {
            // Skip header line if there is one
            source.readUtf8Line()
        }
        mutableListOf<T>().apply {
            while (true) {
                val line = source.readUtf8Line() ?: break // End of file reached
                val converted = converter(line.split(delimiter))
                add(converted)
            }
        }
    }
}
