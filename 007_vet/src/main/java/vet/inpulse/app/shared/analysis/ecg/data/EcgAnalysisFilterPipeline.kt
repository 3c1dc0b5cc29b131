/*
 * Converts between an editable ECG filter setup, made of high-pass, low-pass and notch filters
 * that can each be switched on or off, and the generic versioned FilterPipeline. toFilterPipeline
 * flattens the active filters into an ordered V1 list. The extension function maps such a list
 * back into the three slots. default() supplies the preset values, and the reverse mapping reuses
 * the same values for filters that are absent. Low-pass settings survive a round trip because the
 * first stage is always listed before the extra stage that toFilterPipeline appends.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType
import vet.inpulse.core.models.utils.UtilityFrequency

@Serializable
data class EcgAnalysisFilterPipeline(
    val highPassFilter: EcgAnalysisFilterDefinition<FilterDefinition.Butter>,
    val lowPassFilter: EcgAnalysisFilterDefinition<FilterDefinition.Butter>,
    val notchFilter: EcgAnalysisFilterDefinition<FilterDefinition.Notch>,
) {
    /**
     * The filters are emitted in a fixed order: high-pass, then both low-pass stages, then notch.
     * Inactive filters are left out entirely, so if all three are off the result is a V1 pipeline
     * with an empty filter list.
     */
    fun toFilterPipeline(): FilterPipeline =
        buildList<FilterDefinition> {
            if (highPassFilter.isActive) {
                add(highPassFilter.filter)
            }

            if (lowPassFilter.isActive) {
                // For example, a 50 Hz low-pass cutoff yields order-2 stages at 50 Hz and 55 Hz.
                val lowerPass = lowPassFilter.filter

                add(lowerPass)
                // Second low-pass stage placed 5 Hz above the first cutoff
                add(
                    FilterDefinition.Butter(
                        description = "Low Pass Filter 2",
                        responseType = FilterResponseType.LOW_PASS,
                        order = 2,
                        cutoffFrequency = lowerPass.cutoffFrequency + 5f,
                    )
                )
            }

            if (notchFilter.isActive) {
                add(notchFilter.filter)
            }
        }.let {
            FilterPipeline.V1(
                filters = it,
            )
        }

    companion object {
        /**
         * The notch is marked auto only when the utility frequency is UNKNOWN; for a known
         * frequency it is centred on that value.
         */
        fun default(
            utilityFrequency: UtilityFrequency = UtilityFrequency._60Hz,
        ) = EcgAnalysisFilterPipeline(
            highPassFilter = EcgAnalysisFilterDefinition(
                isActive = true,
                isAuto = false,
                filter = FilterDefinition.Butter(
                    description = "High Pass Filter",
                    responseType = FilterResponseType.HIGH_PASS,
                    order = 2,
                    cutoffFrequency = 0.5f,
                ),
            ),
            lowPassFilter = EcgAnalysisFilterDefinition(
                isActive = true,
                isAuto = false,
                filter = FilterDefinition.Butter(
                    description = "Low Pass Filter",
                    responseType = FilterResponseType.LOW_PASS,
                    order = 2,
                    cutoffFrequency = 50f,
                ),
            ),
            notchFilter = EcgAnalysisFilterDefinition(
                isActive = true,
                isAuto = utilityFrequency == UtilityFrequency.UNKNOWN,
                filter = FilterDefinition.Notch(
                    description = "Notch Filter",
                    notchFrequency = utilityFrequency.value.toFloat(),
                    width = 10f,
                )
            ),
        )
    }
}

/**
 * Rebuilds the three-slot setup from a pipeline by picking filters by type. A filter that is
 * present becomes active, and a missing one becomes inactive.
 */
fun FilterPipeline.toEcgAnalysisFilterPipeline(
    utilityFrequency: UtilityFrequency = UtilityFrequency._60Hz,
): EcgAnalysisFilterPipeline {
    return when (this) {
        is FilterPipeline.V1 -> {
            val butterFilters = this.filters.filterIsInstance<FilterDefinition.Butter>()
            // Only the first match of each kind is kept. The appended second low-pass stage comes
            // after the first stage in the list, so it is dropped here, and converting back
            // regenerates it from the first stage's cutoff. Any extra high-pass or notch filters
            // are also ignored.
            val highPassFilter = butterFilters.firstOrNull { it.responseType == FilterResponseType.HIGH_PASS }
            val lowPassFilter = butterFilters.firstOrNull { it.responseType == FilterResponseType.LOW_PASS }
            val notchFilter = this.filters.filterIsInstance<FilterDefinition.Notch>().firstOrNull()

            // Placeholders for missing filters use the same cutoffs and notch width as default(),
            // so re-enabling a slot starts from the preset values.
            return EcgAnalysisFilterPipeline(
                highPassFilter = EcgAnalysisFilterDefinition(
                    isActive = highPassFilter != null,
                    filter = highPassFilter ?: FilterDefinition.Butter(
                        description = "High Pass Filter",
                        responseType = FilterResponseType.HIGH_PASS,
                        order = 2,
                        cutoffFrequency = 0.5f,
                    ),
                ),
                lowPassFilter = EcgAnalysisFilterDefinition(
                    isActive = lowPassFilter != null,
                    filter = lowPassFilter ?: FilterDefinition.Butter(
                        description = "Low Pass Filter 1",
                        responseType = FilterResponseType.LOW_PASS,
                        order = 2,
                        cutoffFrequency = 50f,
                    ),
                ),
                notchFilter = EcgAnalysisFilterDefinition(
                    isActive = notchFilter != null,
                    filter = notchFilter ?: FilterDefinition.Notch(
                        description = "Notch Filter",
                        notchFrequency = utilityFrequency.value.toFloat(),
                        width = 10f,
                    ),
                ),
            )
        }
    }
}
