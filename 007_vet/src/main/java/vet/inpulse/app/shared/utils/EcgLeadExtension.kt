/*
 * Gives ECG leads integer sort keys for the standard and Cabrera layouts. sortedBy(useCabrera)
 * picks one of the two keys, and displayName adds a minus sign to aVR in Cabrera mode.
 */
package vet.inpulse.app.shared.utils

import vet.inpulse.core.models.model.EcgLead

val EcgLead.standardOrder: Int
    get() = when (this) {
        EcgLead.D1 -> 0
        EcgLead.D2 -> 1
        EcgLead.D3 -> 2
        EcgLead.aVR -> 3
        EcgLead.aVL -> 4
        EcgLead.aVF -> 5
        EcgLead.V1 -> 6
        EcgLead.V2 -> 7
        EcgLead.V3 -> 8
        EcgLead.V4 -> 9
        EcgLead.V5 -> 10
        EcgLead.V6 -> 11
        EcgLead.PAD -> 12
        EcgLead.X -> 0
        EcgLead.Y -> 1
        EcgLead.Z -> 2
    }

/**
 * Cabrera keys order the limb leads as aVL, I, -aVR, II, aVF, III, followed by V1–V6 and PAD as in
 * the standard order.
 */
val EcgLead.cabreraOrder: Int
    get() = when (this) {
        EcgLead.D1 -> 1   // I
        EcgLead.D2 -> 3   // II
        EcgLead.D3 -> 5   // III - в Cabrera это последний в первом ряду

        EcgLead.aVR -> 2  // -aVR
        EcgLead.aVL -> 0  // aVL (самый левый столбец)
        EcgLead.aVF -> 4  // aVF

        // ВТОРОЙ РЯД: V1-V6 в обычном порядке
        EcgLead.V1 -> 6
        EcgLead.V2 -> 7
        EcgLead.V3 -> 8
        EcgLead.V4 -> 9
        EcgLead.V5 -> 10
        EcgLead.V6 -> 11
        EcgLead.PAD -> 12


        EcgLead.X -> 0
        EcgLead.Y -> 1
        EcgLead.Z -> 2
    }

fun EcgLead.displayName(useCabrera: Boolean): String {
    return if (useCabrera && this == EcgLead.aVR) {
        "-${this.name}"
    } else {
        this.name
    }
}

fun Collection<EcgLead>.sortedBy(useCabrera: Boolean): List<EcgLead> {
    return if (useCabrera) {
        // This lambda call resolves to the standard library sortedBy, not to this Boolean
        // overload. That sort is stable, so leads with equal keys, such as D1 and X, keep their
        // input order.
        this.sortedBy { it.cabreraOrder }
    } else {
        this.sortedBy { it.standardOrder }
    }
}
