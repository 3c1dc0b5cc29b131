/*
 * Picks the first module of each kind from a controller's modules and hands it to the matching
 * view model configure call, all with the same scope. A kind the controller lacks is passed as
 * null. The calls are made one after another in a fixed order: ECG, pulse beep, HRV, then utility
 * frequency.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.modules.BatteryAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.HrvAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule

internal class ModulesConfigurer(private val viewModel: EcgAcquisitionDeviceViewModel) {
    suspend fun configure(
        scope: CoroutineScope,
        controller: AcquisitionController,
    ) {
        val modules = controller.modules
        viewModel.configureEcg(
            scope,
            modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull(),
        )
        viewModel.configurePulseBeep(
            scope,
            modules.filterIsInstance<PulseBeepAcquisitionControllerModule>().firstOrNull(),
        )
        viewModel.configureHrv(
            scope,
            modules.filterIsInstance<HrvAcquisitionControllerModule>().firstOrNull(),
        )
        // Needs both the ECG and battery modules, so the ECG module is looked up again from the
        // same list.
        viewModel.configureAutomaticUtilityFrequency(
            scope,
            modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull(),
            modules.filterIsInstance<BatteryAcquisitionControllerModule>().firstOrNull(),
        )
    }
}
