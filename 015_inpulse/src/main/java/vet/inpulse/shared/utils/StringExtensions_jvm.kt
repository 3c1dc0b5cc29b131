package vet.inpulse.shared.utils

import java.text.Normalizer

/**
 * Canonical decomposition (NFD): an accented letter becomes its base letter followed by the
 * combining mark, so "ã" becomes "a" + U+0303.
 */
fun String.nfdNormalize(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
