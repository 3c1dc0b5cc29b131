/*
 * Reads numeric text, one value per line, from a path on an okio FileSystem or from any Source,
 * into a DoubleArray in file order.
 */
package vet.inpulse.core.signalprocessing.loaders

import okio.FileSystem
import okio.Path
import okio.Source
import okio.buffer

object Loaders {

    fun loadDoubleData(path: Path, fileSystem: FileSystem): DoubleArray {
        return loadDoubleData(fileSystem.source(path))
    }

    fun loadDoubleData(source: Source): DoubleArray {
        val data: MutableList<Double> = mutableListOf()
        // use closes the buffered source, and with it the wrapped source, even when reading fails.
        source.buffer().use {
            while (!it.exhausted()) {
                val line = it.readUtf8Line() ?: break
                // Lines that are not numbers are skipped
                line.toDoubleOrNull()?.let { value ->
                    data.add(value)
                }
            }
        }
        return data.toDoubleArray()
    }

}
