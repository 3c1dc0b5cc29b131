/*
 * Compares KnownSpecies values for sorting, casting both generic arguments to KnownSpecies and
 * comparing their ordinals.
 */
package vet.inpulse.app.registration.views.records.component

import kotlin.comparisons.compareValues
import vet.inpulse.core.models.model.KnownSpecies

// Orders species by declaration, with UNKNOWN always last.
class KnownSpeciesOrderComparator<T> : Comparator<T> {
  /**
   * Both arguments must be KnownSpecies or the cast fails; UNKNOWN becomes Int.MAX_VALUE, which
   * exceeds any ordinal, and two UNKNOWN values compare as 0.
   */
  override fun compare(a: T, b: T): Int =
    compareValues(
      if (a as KnownSpecies == KnownSpecies.UNKNOWN) Int.MAX_VALUE else a.ordinal,
      if (b as KnownSpecies == KnownSpecies.UNKNOWN) Int.MAX_VALUE else b.ordinal
    )
}
