package vet.inpulse.app.shared.nibp.viewModels

import kotlin.comparisons.compareValues
import vet.inpulse.core.models.model.NibpResultElement

/** Reverse order comparator of [NibpResultElement] based on timestamp field. */
class NibpResultElementDescendingComparator : Comparator<NibpResultElement> {
  /**
   * Arguments are swapped so newer timestamps sort first; equal timestamps compare as zero.
   */
  override fun compare(a: NibpResultElement, b: NibpResultElement): Int = compareValues(b.timestamp, a.timestamp)
}
