/*
 * Holds per-lead ECG samples with their sampling rate and absolute start index.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.EcgLead

data class AnalysisWaveform(
    val data: Map<EcgLead, FloatArray>,
    val samplingFrequency: Float,
    val absoluteStartIndex: Int
)
