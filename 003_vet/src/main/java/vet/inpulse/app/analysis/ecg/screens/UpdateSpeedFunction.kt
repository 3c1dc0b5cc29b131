/*
 * Adapts a view model into a function taking an EcgSpeed; each call forwards the speed to
 * updateSpeed and returns nothing.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.shared.models.EcgSpeed

private class UpdateSpeedFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<EcgSpeed, Unit>, Function<Unit> {
    public override operator fun invoke(speed: EcgSpeed) {
        receiver.updateSpeed(speed)
    }
}
