/*
 * Binds a view model into an Int callback; each call forwards the mean heart rate to
 * updateMeanHeartRate without any validation here.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateMeanHeartRateFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Int, Unit>, Function<Unit> {
    public override operator fun invoke(meanHeartRate: Int) {
        receiver.updateMeanHeartRate(meanHeartRate)
    }
}
