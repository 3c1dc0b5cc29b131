/*
 * Holds the six boundary indexes of an ECG complex (start and end of P, QRS and T) and converts
 * them to and from a list of typed EcgComplexMarker entries. toEcgComplexMarkerList writes one
 * marker per field, fromEcgComplexMarkersList reads them back by type, and empty gives a value
 * with every index at 0.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.EcgComplexMarker
import vet.inpulse.core.models.model.EcgComplexMarkerType

data class EcgMorphologyMarkersIndexes(
    val pInit: Int,
    val pEnd: Int,
    val qrsInit: Int,
    val qrsEnd: Int,
    val tInit: Int,
    val tEnd: Int,
) {

    /**
     * Always returns exactly six markers in the order P_INI, P_END, QRS_INI, QRS_END, T_INI,
     * T_END, one for each field.
     */
    fun toEcgComplexMarkerList(): List<EcgComplexMarker> {
        return listOf(
            EcgComplexMarker(
                type = EcgComplexMarkerType.P_INI,
                index = pInit,
            ),
            EcgComplexMarker(
                type = EcgComplexMarkerType.P_END,
                index = pEnd,
            ),
            EcgComplexMarker(
                type = EcgComplexMarkerType.QRS_INI,
                index = qrsInit,
            ),
            EcgComplexMarker(
                type = EcgComplexMarkerType.QRS_END,
                index = qrsEnd,
            ),
            EcgComplexMarker(
                type = EcgComplexMarkerType.T_INI,
                index = tInit,
            ),
            EcgComplexMarker(
                type = EcgComplexMarkerType.T_END,
                index = tEnd,
            ),
        )
    }

    companion object {

        /**
         * Converting this value with toEcgComplexMarkerList gives six markers that all have index
         * 0.
         */
        fun empty(): EcgMorphologyMarkersIndexes {
            return EcgMorphologyMarkersIndexes(
                pInit = 0,
                pEnd = 0,
                qrsInit = 0,
                qrsEnd = 0,
                tInit = 0,
                tEnd = 0,
            )
        }

        /**
         * Each field takes the first marker of its type, so if a type appears twice, the earlier
         * one wins. If any of the six types is missing, first throws NoSuchElementException.
         * Markers of other types are ignored. Because the six types differ,
         * fromEcgComplexMarkersList(x.toEcgComplexMarkerList()) equals x.
         */
        fun fromEcgComplexMarkersList(markers: List<EcgComplexMarker>): EcgMorphologyMarkersIndexes {
            return EcgMorphologyMarkersIndexes(
                pInit = markers.first { it.type == EcgComplexMarkerType.P_INI }.index,
                pEnd = markers.first { it.type == EcgComplexMarkerType.P_END }.index,
                qrsInit = markers.first { it.type == EcgComplexMarkerType.QRS_INI }.index,
                qrsEnd = markers.first { it.type == EcgComplexMarkerType.QRS_END }.index,
                tInit = markers.first { it.type == EcgComplexMarkerType.T_INI }.index,
                tEnd = markers.first { it.type == EcgComplexMarkerType.T_END }.index,
            )
        }
    }
}
