/*
 * Exposes a view model's screenShotAndAddToReport as a no-argument function object, so callers can
 * hold it and invoke it later.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class ScreenShotAndAddToReportFunction(private val receiver: EcgAnalysisHrvViewModel) : Function0<Unit>, Function<Unit> {
    public override operator fun invoke() {
        receiver.screenShotAndAddToReport()
    }
}
