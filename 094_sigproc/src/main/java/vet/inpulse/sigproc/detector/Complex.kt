/*
 * Holds at most one marker per MarkerType for one complex, such that, ordered by type ordinal,
 * sample indices rise strictly. setMarker checks each new index against its ordinal neighbours
 * before appending, replacing or inserting it, and leaves the map unchanged when it returns false.
 * removeMarker deletes without checks, since dropping a marker cannot break the rising order.
 */
package vet.inpulse.sigproc.detector

import vet.inpulse.sigproc.ecg.MarkerType

class Complex(
    val order: Int,
) {
    private val markersInternal = mutableMapOf<MarkerType, Marker>()
    /**
     * This is the same map instance as markersInternal behind a read-only type, so it reflects
     * later changes, and it iterates in type-ordinal order.
     */
    val markers: Map<MarkerType, Marker> get() = markersInternal

    fun getMarker(type: MarkerType): Marker? = markersInternal[type]

    internal fun setMarker(type: MarkerType, index: Int): Boolean {
        // An empty complex accepts any first marker, whatever its index.
        if (markersInternal.isEmpty()) {
            markersInternal[type] = Marker(type, index)
            return true
        }
        val sortedCurrent = markersInternal.values.sortedBy { it.type.ordinal }
        val lastMarker = sortedCurrent.last()
        // A type above every present one is only appended after the last index: with the last
        // marker at 200, index 201 is accepted and 200 is rejected.
        if (lastMarker.type.ordinal < type.ordinal) {
            return if (lastMarker.sampleIndex < index) {
                rebuildOrdered(sortedCurrent + Marker(type, index))
                true
            } else
                false

        }

        sortedCurrent.forEachIndexed { k, marker ->
            val prev = sortedCurrent.getOrNull(k - 1)
            val next = sortedCurrent.getOrNull(k + 1)

            if (marker.type == type) {
                // A replaced marker must stay strictly between its neighbours' indices, so an
                // index equal to a neighbour's fails.
                val validMarker = (prev == null || prev.sampleIndex < index)
                        && (next == null || next.sampleIndex > index)
                if (validMarker) {
                    val finalList = sortedCurrent.mapIndexed { i, existing ->
                        if (i == k) Marker(type, index) else existing
                    }
                    rebuildOrdered(finalList)
                    return true
                }
                return false  // marker exists but wrong index
            }

            // The first marker with a higher ordinal is the insertion point: with A@100 and C@200,
            // B@150 goes in and B@250 fails.
            val correctPosition = (prev == null || prev.type.ordinal < type.ordinal)
                    && marker.type.ordinal > type.ordinal
            if (correctPosition) {
                val validIndex = (prev == null || prev.sampleIndex < index)
                        && (marker.sampleIndex > index)
                if (!validIndex) return false

                val finalList = sortedCurrent.toMutableList()
                finalList.add(k, Marker(type, index))
                rebuildOrdered(finalList)
                return true
            }
        }
        return false
    }

    internal fun removeMarker(type: MarkerType): Boolean = markersInternal.remove(type) != null

    private fun rebuildOrdered(list: List<Marker>) {
        // Clearing and then reinserting in sorted order keeps the insertion-ordered map iterating
        // by ordinal.
        markersInternal.clear()
        list.sortedBy { it.type.ordinal }.forEach { markersInternal[it.type] = it }
    }
}
