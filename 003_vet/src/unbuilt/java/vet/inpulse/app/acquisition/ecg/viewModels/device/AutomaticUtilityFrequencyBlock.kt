/*
 * Keeps the ECG controller's utility-frequency setting in step with the selected power-grid
 * frequency and the device's charging state. The charging flags and the preference are combined
 * into one frequency, which is applied whenever either input changes. The median filter is reset
 * only when a later decision differs from the one before it.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf

import kotlin.jvm.internal.Ref

import vet.inpulse.core.acquisition.modules.BatteryAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.models.utils.UtilityFrequency

internal class AutomaticUtilityFrequencyBlock(
    private val battery: BatteryAcquisitionControllerModule?,
    private val viewModel: EcgAcquisitionDeviceViewModel,
    private val ecg: EcgAcquisitionControllerModule,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val lastDecision = Ref.ObjectRef<UtilityFrequency?>()
        // UNKNOWN marks that no decision has been applied yet, so the first pass sets the
        // frequency without resetting the filter.
        lastDecision.element = UtilityFrequency.UNKNOWN

        // Without a battery stream the device is treated as not charging
        val base = battery?.deviceBatteryStream?.let { ChargingFlow(it) }
            ?.distinctUntilChanged()
            ?: flowOf(false)

        combine(
            base,
            viewModel.preferences.selectedPowerGridFrequency,
            ::combineFrequencyAndCharging,
        ).collectLatest {
            // With decisions X, X and then Y, the second X reapplies the frequency without a
            // reset, and Y resets the filter once.
            if (lastDecision.element == UtilityFrequency.UNKNOWN) {
                ecg.setUtilityFrequency(it, false)
            } else {
                ecg.setUtilityFrequency(it, false)
                if (it != lastDecision.element) {
                    ecg.resetMedianFilter()
                }
            }
            lastDecision.element = it
        }
    }
}
