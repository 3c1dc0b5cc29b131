/*
 * Classifies a selection length in milliseconds into a zone using three thresholds that must
 * strictly increase.
 */
package vet.inpulse.app.analysis.ecg.views.shared

data class MorphologySelectionBounds(
    val minCutMs: Float,
    val minIdealMs: Float,
    val maxIdealMs: Float,
) {

    init {
        require(minIdealMs > minCutMs) { "minIdealMs must be > minCutMs" }
        require(maxIdealMs > minIdealMs) { "maxIdealMs must be > minIdealMs" }
    }

    /**
     * With 100/200/400: 50 is TOO_SMALL, 150 and 500 NOT_IDEAL, and 200 and 400 IDEAL, since both
     * ideal ends are inclusive.
     */
    fun zoneFor(selectionMs: Float): MorphologySelectionZone = when {
        selectionMs < minCutMs -> MorphologySelectionZone.TOO_SMALL
        selectionMs < minIdealMs -> MorphologySelectionZone.NOT_IDEAL
        selectionMs > maxIdealMs -> MorphologySelectionZone.NOT_IDEAL
        else -> MorphologySelectionZone.IDEAL
    }
}
