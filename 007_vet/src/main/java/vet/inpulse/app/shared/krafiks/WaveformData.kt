/*
 * Holds waveform samples in a CircularFloatArray in two variants, where subSet cuts out a window
 * of samples. For Static, subSet also keeps only the markers lying wholly inside that window,
 * shifting their positions to count from the window's start. Each call returns new objects and
 * leaves the source unchanged.
 */
package vet.inpulse.app.shared.krafiks

import vet.inpulse.krafiks.CircularFloatArray

sealed interface WaveformData {

    val data: CircularFloatArray
    fun subSet(offset: Int, length: Int): WaveformData

    // Copies the samples of [data] that fall within [offset, offset + length) into a new array
    fun CircularFloatArray.subSet(
        offset: Int,
        length: Int
    ): CircularFloatArray {
        val range = (offset until (offset + length))
        // The result's capacity is exactly length, and it cannot grow.
        val result = CircularFloatArray(length, growable = false, 1)
        result.addData(data.storage.filterIndexed { index, _ -> index in range }.toFloatArray())
        return result
    }

    data class Dynamic(
        override val data: CircularFloatArray = CircularFloatArray(10000, growable = true, 2),
    ) : WaveformData {
        override fun subSet(offset: Int, length: Int): Dynamic {
            return Dynamic(data.subSet(offset, length))
        }
    }

    data class Static(
        override val data: CircularFloatArray = CircularFloatArray(10000, growable = false, 1),
        val markers: MutableList<MarkerData> = mutableListOf()
    ) : WaveformData {
        override fun subSet(offset: Int, length: Int): Static {
            // The window is half-open, so offset 100 with length 50 covers indexes 100 to 149.
            val range = (offset until (offset + length))
            val subData = data.subSet(offset, length)
            // An Area marker is kept only if both of its ends fall in the window, while Line and
            // Point need just their single index.
            val markers = markers
                .filter { if (it is MarkerData.Area) it.indexes.first in range && it.indexes.last in range else it.index in range }
                .map {
                    // Positions are rebased, so with offset 100 an index of 120 becomes 20.
                    when (it) {
                        is MarkerData.Area -> it.copy(indexes = (it.indexes.first - offset)..(it.indexes.last - offset))
                        is MarkerData.Line -> it.copy(index = it.index - offset)
                        is MarkerData.Point -> it.copy(index = it.index - offset)
                    }
                }
                .toMutableList()
            return Static(
                subData, markers
            )
        }
    }
}
