/*
 * Holds a serializable ECG analysis as a sealed, versioned type: the interface exposes only the
 * report id, and V1 carries the full analysis content.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
sealed interface EcgAnalysis {
    val reportId: Uuid

    @Serializable
    @SerialName("V1")
    data class V1(
        @Serializable(with = UuidAsStringSerializer::class)
        override val reportId: Uuid,
        val rhythmAnalysis: EcgRhythmAnalysis,
        val morphologyAnalysis: EcgMorphologyAnalysis,
        val reportParameters: List<EcgReportParameter>,
        val chartPages: List<EcgReportChartPage>,
        val comments: String,
        val conclusion: String,
        val waveforms: List<WaveformMetadata>,
        val filters: FilterPipeline?,
    ) : EcgAnalysis
}
