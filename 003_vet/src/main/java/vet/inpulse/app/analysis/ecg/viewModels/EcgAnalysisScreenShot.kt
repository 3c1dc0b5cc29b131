/*
 * Groups report captures: a waveform index range laid out by page orientation and line count, or
 * the HRV view.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlin.ranges.IntRange
import vet.inpulse.shared.models.PageOrientation

interface EcgAnalysisScreenShot {

    interface Waveform {
        fun screenShotAndAddToReport(
            downSampledAbsoluteIndexes: IntRange,
            pageOrientation: PageOrientation,
            chartLines: Int
        )
    }

    interface Hrv {
        fun screenShotAndAddToReport()
    }

}
