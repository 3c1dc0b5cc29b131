/*
 * Names the three zones a morphology selection length falls into.
 */
package vet.inpulse.app.analysis.ecg.views.shared

enum class MorphologySelectionZone {
    TOO_SMALL,
    IDEAL,
    NOT_IDEAL,
}
