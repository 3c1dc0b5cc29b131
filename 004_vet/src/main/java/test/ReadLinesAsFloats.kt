package test

import java.io.InputStream

/**
 * Reads a text stream holding one number per line, e.g. a recorded pressure signal bundled with
 * the tests, as floats in line order. Blank lines are skipped.
 */
fun InputStream.readLinesAsFloats(): List<Float> =
    bufferedReader().useLines { lines ->
        lines.map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { it.toFloat() }
            .toList()
    }
