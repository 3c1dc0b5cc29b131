/*
 * Models ECG filter presets as a serializable sealed hierarchy with three variants: a fixed
 * default, a preset-less state holding an editable pipeline, and named user presets. Each carries
 * an id, a filter pipeline and a favorite flag, and copy dispatches on the variant so callers can
 * change fields without knowing which one they hold.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.shared.utils.toUuid

@OptIn(ExperimentalUuidApi::class)
@Serializable
sealed interface EcgAnalysisFiltersPreset {
    val id: Uuid
    val pipeline: EcgAnalysisFilterPipeline
    val isFavorite: Boolean

    /**
     * The id argument only reaches ByUser; NoPreset keeps its fixed id, and InpulseDefault ignores
     * every argument and returns itself.
     */
    fun copy(
        id: Uuid = this.id,
        pipeline: EcgAnalysisFilterPipeline = this.pipeline,
        isFavorite: Boolean = this.isFavorite,
    ): EcgAnalysisFiltersPreset = when (this) {
        is NoPreset -> NoPreset(pipeline, isFavorite)
        is ByUser -> ByUser(name, pipeline, isFavorite, id)
        InpulseDefault -> InpulseDefault
    }

    @Serializable
    @SerialName("InpulseDefault")
    object InpulseDefault : EcgAnalysisFiltersPreset {
        override val id: Uuid = "00000000-0000-0000-0000-000000000001".toUuid()
        override val pipeline = EcgAnalysisFilterPipeline.default(UtilityFrequency.UNKNOWN)
        override val isFavorite: Boolean = false
    }

    @Serializable
    @SerialName("NoPreset")
    data class NoPreset(
        override val pipeline: EcgAnalysisFilterPipeline = EcgAnalysisFilterPipeline.default(UtilityFrequency.UNKNOWN),
        override val isFavorite: Boolean = false,
    ) : EcgAnalysisFiltersPreset {
        /**
         * It is declared in the body, so data class equals and hashCode ignore it, and every
         * NoPreset shares this id.
         */
        override val id: Uuid = "00000000-0000-0000-0000-000000000002".toUuid()
    }

    @Serializable
    @SerialName("ByUser")
    data class ByUser(
        val name: String,
        override val pipeline: EcgAnalysisFilterPipeline,
        override val isFavorite: Boolean = false,
        override val id: Uuid = Uuid.random(),
    ) : EcgAnalysisFiltersPreset
}
