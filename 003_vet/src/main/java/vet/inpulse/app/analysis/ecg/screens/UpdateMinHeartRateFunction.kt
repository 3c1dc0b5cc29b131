/*
 * Binds a view model into an Int callback; each call forwards the minimum heart rate to
 * updateMinHeartRate without any validation here.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateMinHeartRateFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Int, Unit>, Function<Unit> {
    public override operator fun invoke(minHeartRate: Int) {
        receiver.updateMinHeartRate(minHeartRate)
    }
}
