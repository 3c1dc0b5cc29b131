/*
 * Contract for rendering a kotlin.time Instant as a String.
 */
package vet.inpulse.shared.log

import kotlin.time.Instant

interface InstantFormatter {
    fun format(instant: Instant): String
}
