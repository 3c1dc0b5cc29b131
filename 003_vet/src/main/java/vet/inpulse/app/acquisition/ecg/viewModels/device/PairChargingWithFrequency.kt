/*
 * Joins a charging flag and the selected utility frequency into one Pair, charging first.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import vet.inpulse.core.models.utils.UtilityFrequency

suspend fun pairChargingWithFrequency(
    isCharging: Boolean,
    selectedFreq: UtilityFrequency
): Pair<Boolean, UtilityFrequency> {
    return isCharging to selectedFreq
}
