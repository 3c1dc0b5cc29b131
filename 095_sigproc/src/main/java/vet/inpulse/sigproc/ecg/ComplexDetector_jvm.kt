/*
 * Converts between this module's Species and MarkerType enums and the native library's, and turns
 * native detection results into EcgComplex values. Native objects are copied into Kotlin values
 * and then freed, so they must not be used after consume or consumeComplex.
 */
package vet.inpulse.sigproc.ecg

import med.inpulse.signal_processing.data_structures.LinkedList
import med.inpulse.signal_processing.ecg.Complex as OComplex
import med.inpulse.signal_processing.ecg.MarkerType as OMarkerType
import med.inpulse.signal_processing.ecg.Species as OSpecies
import med.inpulse.signal_processing.jni.JNIObject

internal fun Species.toOSpecies() = when (this) {
    Species.HUMAN -> OSpecies.HUMAN
    Species.DOG -> OSpecies.DOG
    Species.CAT -> OSpecies.CAT
    Species.HORSE -> OSpecies.HORSE
    // The native library has no rodent species; its detection parameters match the dog's apart
    // from the QRS window (see SpeciesParams.RODENT).
    Species.RODENT -> OSpecies.DOG
}

private fun MarkerType.toOMarkerType() = when (this) {
    MarkerType.P_INI -> OMarkerType.P_INI
    MarkerType.P -> OMarkerType.P
    MarkerType.P_END -> OMarkerType.P_END
    MarkerType.QRS_INI -> OMarkerType.QRS_INI
    MarkerType.R -> OMarkerType.R
    MarkerType.S -> OMarkerType.S
    MarkerType.QRS_END -> OMarkerType.QRS_END
    MarkerType.T_INI -> OMarkerType.T_INI
    MarkerType.T -> OMarkerType.T
    MarkerType.T_END -> OMarkerType.T_END
}

private fun OMarkerType.toMarkerType() = when (this) {
    OMarkerType.P_INI -> MarkerType.P_INI
    OMarkerType.P -> MarkerType.P
    OMarkerType.P_END -> MarkerType.P_END
    OMarkerType.QRS_INI -> MarkerType.QRS_INI
    OMarkerType.R -> MarkerType.R
    OMarkerType.S -> MarkerType.S
    OMarkerType.QRS_END -> MarkerType.QRS_END
    OMarkerType.T_INI -> MarkerType.T_INI
    OMarkerType.T -> MarkerType.T
    OMarkerType.T_END -> MarkerType.T_END
}

internal fun OComplex.consumeComplex(types: ArrayList<OMarkerType>): EcgComplex {
    val markers = mutableMapOf<MarkerType, Int>()

    // Only requested types that the native complex reports end up in the map: a null from
    // getMarker skips that type, and the native sample index is narrowed to Int.
    types.forEach { type ->
        getMarker(type)?.let {
            markers.put(
                it.type.toMarkerType(),
                it.sampleIndex.toInt()
            )
        }
    }

    // Freed only after every marker has been copied into the map.
    free()

    return EcgComplex(markers)
}

internal fun Set<MarkerType>.toMarkerTypeList() = ArrayList<OMarkerType>(size).apply {
    this@toMarkerTypeList.forEach {
        add(it.toOMarkerType())
    }
}

/**
 * Drains the list from the front, freeing each node right after op runs, so op must not keep it;
 * the emptied list itself is freed last.
 */
internal fun <T : JNIObject> LinkedList<T>.consume(op: (T) -> Unit) {
    var node = removeFirst()
    while (node != null) {
        op(node)
        node.free()
        node = removeFirst()
    }

    free()
}
