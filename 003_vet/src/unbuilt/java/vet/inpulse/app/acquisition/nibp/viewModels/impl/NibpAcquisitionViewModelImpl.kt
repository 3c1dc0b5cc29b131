package vet.inpulse.app.acquisition.nibp.viewModels.impl

import vet.inpulse.core.models.record_data.NibpCalculatorOutput

/**
 * `true` when the calculation has reached a terminal state (success or failure).
 */
internal fun NibpCalculatorOutput.hasFinished() = this is NibpCalculatorOutput.Success || this is NibpCalculatorOutput.Failed
