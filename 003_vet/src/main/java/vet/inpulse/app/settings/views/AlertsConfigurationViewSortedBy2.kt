/*
 * Applies the same ordering as AlertsConfigurationViewSortedBy1: species by ordinal, with UNKNOWN
 * ranked 10.
 */
package vet.inpulse.app.settings.views

import java.util.Comparator
import vet.inpulse.core.models.model.KnownSpecies

class AlertsConfigurationViewSortedBy2 : Comparator<KnownSpecies> {
    /**
     * A species whose ordinal is also 10 compares equal to UNKNOWN.
     */
    override fun compare(a: KnownSpecies, b: KnownSpecies): Int =
        compareValues((if (a == KnownSpecies.UNKNOWN) 10 else a.ordinal), (if (b == KnownSpecies.UNKNOWN) 10 else b.ordinal))
}
