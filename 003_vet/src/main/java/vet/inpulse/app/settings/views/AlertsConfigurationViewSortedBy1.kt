/*
 * Orders species for display, giving UNKNOWN a fixed rank in place of its ordinal.
 */
package vet.inpulse.app.settings.views

import java.util.Comparator
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Sorts species by ordinal, ranking UNKNOWN as 10.
 */
class AlertsConfigurationViewSortedBy1 : Comparator<KnownSpecies> {
    /**
     * For example, UNKNOWN against a species with ordinal 2 compares 10 with 2, so UNKNOWN sorts
     * after it.
     */
    override fun compare(a: KnownSpecies, b: KnownSpecies): Int =
        compareValues((if (a == KnownSpecies.UNKNOWN) 10 else a.ordinal), (if (b == KnownSpecies.UNKNOWN) 10 else b.ordinal))
}
