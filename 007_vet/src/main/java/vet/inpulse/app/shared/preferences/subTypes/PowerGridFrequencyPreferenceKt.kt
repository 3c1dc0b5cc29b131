@file:JvmName("PowerGridFrequencyPreferenceKt")

package vet.inpulse.app.shared.preferences.subTypes

import vet.inpulse.core.models.utils.UtilityFrequency

/**
 * Returns a formatted display text describing the [UtilityFrequency] for use in a user interface.
 */
fun UtilityFrequency.displayText(): String {
    // Appends Hz directly to the number with no space. A 50 value gives "50Hz".
    return "${this.value}Hz"
}
