/*
 * Binds a view model into an Int callback; each call forwards the maximum heart rate to
 * updateMaxHeartRate without any validation here.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateMaxHeartRateFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Int, Unit>, Function<Unit> {
    public override operator fun invoke(maxHeartRate: Int) {
        receiver.updateMaxHeartRate(maxHeartRate)
    }
}
