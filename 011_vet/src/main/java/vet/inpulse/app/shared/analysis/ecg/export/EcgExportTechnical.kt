/*
 * Records an ECG export's technical settings as serializable data: sampling rate, sample count,
 * segment index, optional start time, data type, lead names and filters.
 */
package vet.inpulse.app.shared.analysis.ecg.export

import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.FilterPipeline

/**
 * Serialization only compiles if FilterPipeline can be serialized too; a null startTime is
 * allowed.
 */
@Serializable
data class EcgExportTechnical(
    val samplingFrequency: Float,
    val numSamples: Int,
    val segmentIndex: Int,
    val startTime: Long?,
    val ecgDataType: String,
    val leads: List<String>,
    val filterPipeline: FilterPipeline,
)
