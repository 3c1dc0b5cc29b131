/*
 * Packs capnograph status flags into a CapnoState, folding the two breath flags into one nullable
 * value.
 */
package vet.inpulse.core.acquisition.modules.implementations

import vet.inpulse.core.acquisition.modules.CapnoState

internal fun combineCapnoState(
    isZeroing: Boolean,
    isWarmingUp: Boolean,
    breathsDetected: Boolean,
    noBreathsDetected: Boolean
): CapnoState {
    return CapnoState(
        isZeroing = isZeroing,
        isWarmingUp = isWarmingUp,
        breathsDetected = when {
            breathsDetected -> true
            noBreathsDetected -> false
            else -> null
        }
    )
}
