package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.core.models.model.BatteryInfoModel

/**
 * The battery stream is a StateFlow, so it always holds a current value and new collectors get the
 * latest one at once; null while no battery reading is known.
 */
interface BatteryAcquisitionControllerModule : AcquisitionControllerModule {
    val deviceBatteryStream: StateFlow<BatteryInfoModel?>
}
