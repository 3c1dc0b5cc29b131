/*
 * Bundles per-waveform lead samples with their metadata and data type, and derives which leads
 * appear.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.WaveformMetadata
import vet.inpulse.miroza.core.device.data.EcgDataType

data class EcgAnalysisRecordData(
    val waveformsData: List<Map<EcgLead, FloatArray>>,
    val waveformsMetadata: List<WaveformMetadata>,
    val ecgDataType: EcgDataType,
) {
    /**
     * Union over all waveforms, so a lead present in several maps counts once; an empty list gives
     * an empty set.
     */
    val leads = waveformsData.flatMap { it.keys }.toSet()
}
